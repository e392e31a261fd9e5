/*
 * Hosts a SendFileFragment built from the string list passed in the extras under "bundle_params".
 */
package com.dalritro.play.activity;

import android.os.Bundle;

import com.dalritro.play.R;
import com.dalritro.play.fragment.SendFileFragment;

public class SendFileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_p2p_file);
        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it, so adding again would duplicate it.
        if(savedInstanceState==null) {
            fragmentManager.beginTransaction().add(R.id.content, SendFileFragment.newInstance(extras.getStringArrayList("bundle_params"))).commit();
        }
    }
}
