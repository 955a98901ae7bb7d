/*
 * Shows the privacy policy screen, whose one button opens the policy web page in whatever app
 * handles a view intent, and shows a short toast instead when none does.
 */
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

public final class PrivacyPolicyFragment
        extends Fragment
{
    Button privacyButton;
    private View rootView;

    public PrivacyPolicyFragment() {}

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment returns the view and its container attaches
        // it.
        rootView = inflater.inflate(R.layout.privacy_policy, container, false);
        privacyButton = rootView.findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                Uri uri = Uri.parse("http://policies.example/app/android-Brain-Wave-Therapy-Pro-Binaural#seventh");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the opened page off the back stack once the user leaves it;
                // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own each time.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try
                {
                    // Throws ActivityNotFoundException when no installed activity can view the
                    // URI, which the catch below turns into the toast.
                    PrivacyPolicyFragment.this.startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(rootView.getContext(), "Site not available right now!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }
}
