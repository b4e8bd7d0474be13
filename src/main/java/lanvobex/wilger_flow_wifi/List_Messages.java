/*
 * Lists the lines of one of the three shared message adapters in GlobalVariables, chosen by the
 * "arrayadapter" intent extra ("Wireless", "EyeStr" or "ProdErr"). onCreate stores the extra, and
 * onStart attaches the matching adapter each time the screen starts. The options menu saves the
 * list to a text file named after the extra, through the shared file service, or clears the shared
 * adapter.
 */
package lanvobex.wilger_flow_wifi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.core.view.WindowCompat;

public class List_Messages extends Activity {

    protected GlobalVariables MyVar;

    private static final String TAG = "List_Messages";

    private ListView mConversationView;
    private String arrayadapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");
        setContentView(R.layout.diagnostics);

        WindowCompat.enableEdgeToEdge(getWindow());

        // Get Global Variables
        MyVar = (GlobalVariables) List_Messages.this.getApplicationContext();

        // Get calling message
        arrayadapter = getIntent().getStringExtra("arrayadapter");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        mConversationView = findViewById(R.id.ListMessages);

        // If the extra is not one of the three names, no adapter is attached.
        if (arrayadapter.equals("Wireless"))
            mConversationView.setAdapter(MyVar.mWirelessArrayAdapter);
        else if (arrayadapter.equals("EyeStr"))
            mConversationView.setAdapter(MyVar.mEyeStrArrayAdapter);
        else if (arrayadapter.equals("ProdErr"))
            mConversationView.setAdapter(MyVar.mProdArrayAdapter);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        // onPause clears this flag again, so it is true only while this screen is in the
        // foreground, unless another screen sets it.
        MyVar.mMyAppVisible = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");
        MyVar.mMyAppVisible = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "--- ON DESTROY ---");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.savemsg:
                // Each known extra saves to its own name, such as "EyeStr.txt"; any other value
                // goes to "default.txt".
                String filename;
                if (arrayadapter.equals("Wireless"))
                    filename = arrayadapter + ".txt";
                else if (arrayadapter.equals("EyeStr"))
                    filename = arrayadapter + ".txt";
                else if (arrayadapter.equals("ProdErr"))
                    filename = arrayadapter + ".txt";
                else
                    filename = "default.txt";

                // First writes a header line from the filelog string with flags false, true. Then
                // it writes each adapter item, in list order, with flags true, false.
                MyVar.mFileService.write_logg((String) getText(R.string.filelog), filename, false, true);
                for (int i = 0; i < mConversationView.getAdapter().getCount(); i++)
                    MyVar.mFileService.write_logg(mConversationView.getAdapter().getItem(i).toString(), filename, true, false);

                return (true);
            case R.id.clrscr:
                // This clears the adapter object held in GlobalVariables, so the lines are gone
                // for every screen that uses it, not just this list.
                if (arrayadapter.equals("Wireless"))
                    MyVar.mWirelessArrayAdapter.clear();
                else if (arrayadapter.equals("EyeStr"))
                    MyVar.mEyeStrArrayAdapter.clear();
                else if (arrayadapter.equals("ProdErr"))
                    MyVar.mProdArrayAdapter.clear();
                return true;
        }
        return true;
    }
}
