/*
 * Keeps the most recent rows of int values, at most maxcapacity of them, oldest first. Rows are
 * fixed at maxindex entries each. add appends a row and, when the buffer is full, drops the
 * oldest. remove hands back the oldest row and shifts the rest forward; count tracks how many rows
 * are filled.
 */
package lanvobex.wilger_flow_wifi;

public class Snr_Fifo_Buffer {

    private int maxcapacity;
    private int maxindex;
    private int [] [] buffer;
    private int count=0;

    public Snr_Fifo_Buffer(int maxcapacity, int maxindex)
    {
        this.maxcapacity=maxcapacity;
        this.maxindex=maxindex;
        buffer= new int [maxcapacity][maxindex];
    }
    public boolean isEmpty()
    {
        if (count<=0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public int size()
    {
        return count;
    }
    public int maxSize()
    {
        return maxcapacity;
    }
    public void add(int [] p)
    {
        // With capacity 3 holding A,B,C, adding D copies the rows down to B,C and lowers count to
        // 2, so D is written into slot 2.
        if (count>=maxcapacity)
        {
            for(int i=0;i<(maxcapacity-1);i++)
            {
                for(int j=0;j<maxindex;j++)
                {
                    buffer[i][j]=buffer[i+1][j];
                }
            }
            count--;
        }

        // Values are copied into the existing row, so later changes to p do not reach the buffer;
        // p needs at least maxindex entries.
        for(int k=0; k<maxindex;k++)
        {
            buffer[count][k]=p[k];
        }
        count++;
    }
    public int [] remove()
    {
        // The returned array is the stored row itself, not a copy, and the shift below drops the
        // buffer's reference to it.
        int [] s=buffer[0];
        for(int i=0;i<(count-1); i++)
        {
            buffer[i]=buffer[i+1];
        }
        // the freed slot gets its own row so it no longer shares one with its neighbour
        if (count>0)
        {
            buffer[count-1]=new int[maxindex];
        }
        count--;
        return s;
    }
}
