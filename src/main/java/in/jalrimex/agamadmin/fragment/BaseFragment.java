/*
 * Lets a screen answer back presses through broadcasts. While resumed, the fragment listens for
 * the "OnBackPressed" action and asks the subclass, through onFragmentBackPressed, whether it
 * takes the press. It then broadcasts "acknowledgement" carrying that answer and the isBackAsUp
 * flag it received.
 */
package in.jalrimex.agamadmin.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment{

    public boolean isExit =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Registered in onResume and removed in onPause, so only a fragment on screen answers.
        getActivity().registerReceiver(brOnBackPress, new IntentFilter("OnBackPressed"));
        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(brOnBackPress);
        super.onPause();
    }

    BroadcastReceiver brOnBackPress = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The answer is also kept in isExit for later reads.
            isExit= onFragmentBackPressed();

            Intent acknowledgement = new Intent("acknowledgement");

            boolean isBackAsUp = intent.getBooleanExtra("isBackAsUp",false);

            acknowledgement.putExtra("acknowledgement", isExit);
            acknowledgement.putExtra("isBackAsUp",isBackAsUp);

            getActivity().sendBroadcast(acknowledgement);

        }
    };

    public abstract boolean onFragmentBackPressed();
}
