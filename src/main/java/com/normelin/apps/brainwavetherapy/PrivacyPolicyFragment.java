package com.normelin.apps.brainwavetherapy;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

/**
 * Tab fragment that opens the privacy policy page in an outside app when its button is tapped.
 */
public final class PrivacyPolicyFragment
        extends Fragment
{
    Button privacyButton;
    private View rootView;

    public PrivacyPolicyFragment() {}

    public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        rootView = paramLayoutInflater.inflate(R.layout.privacy_policy, paramViewGroup, false);
        privacyButton = ((Button)rootView.findViewById(R.id.privacyButton));
        privacyButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View paramAnonymousView)
            {
                Uri localUri = Uri.parse("http://policies.example/app/android-Brain-Wave-Therapy-Pro-Binaural#seventh");
                Intent localIntent = new Intent("android.intent.action.VIEW", localUri);
                // Flags are added before starting so they apply to the launched activity.
                localIntent.addFlags(1208483840);
                // With no app to handle the link, startActivity throws; the toast below replaces a
                // crash.
                try
                {
                    PrivacyPolicyFragment.this.startActivity(localIntent);
                    return;
                }
                catch (ActivityNotFoundException localActivityNotFoundException)
                {
                    // rootView is captured from onCreateView, so this listener needs the view
                    // inflated first.
                    Toast.makeText(rootView.getContext(), "Site not available right now!", 0).show();
                }
            }
        });
        return rootView;
    }
}
