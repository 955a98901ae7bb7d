/*
 * Shows the main menu with its action bar hidden. Five wave buttons open Player with a label in
 * the "from" extra, the custom button opens Generator, and the question-mark button opens Info,
 * each with request code 1. Two buttons open a store listing, either this app's own or a fixed
 * package's, and fall back to a web page when no app handles the market URI. On the first launch,
 * tracked by a PROMO_DISP preference, a promotion dialog is shown once.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

public class MainMenu extends AppCompatActivity {
    /**
     * Preferences private to this activity, from getPreferences; here they hold only the
     * PROMO_DISP flag.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        // The support action bar can be null, for example under a theme without one, so it is
        // hidden only if present.
        ActionBar ab=getDelegate().getSupportActionBar();
        if(ab!=null) {
            ab.hide();
        }

        preferences = getPreferences(MODE_PRIVATE);
        Button deltaButton = (Button)findViewById(R.id.deltaButton);
        Button thetaButton = (Button)findViewById(R.id.thetaButton);
        Button alphaButton = (Button)findViewById(R.id.alphaButton);
        Button betaButton = (Button)findViewById(R.id.betaButton);
        Button gammaButton = (Button)findViewById(R.id.gammaButton);
        Button customButton = (Button)findViewById(R.id.customButton);
        Button questionMarkButton = (Button)findViewById(R.id.qmButton);
        Button rateButton = (Button)findViewById(R.id.rateButton);
        Button promoButton = (Button)findViewById(R.id.promo);

        deltaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The five wave buttons differ only in the "from" string sent to Player.
                Intent intent = new Intent(v.getContext(), Player.class);
                intent.putExtra("from", "DELTA WAVE");
                startActivityForResult(intent, 1);
            }
        });

        thetaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), Player.class);
                intent.putExtra("from", "THETA WAVE");
                startActivityForResult(intent, 1);
            }
        });

        alphaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), Player.class);
                intent.putExtra("from", "ALPHA WAVE");
                startActivityForResult(intent, 1);
            }
        });

        betaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), Player.class);
                intent.putExtra("from", "BETA WAVE");
                startActivityForResult(intent, 1);
            }
        });

        gammaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), Player.class);
                intent.putExtra("from", "GAMMA WAVE");
                startActivityForResult(intent, 1);
            }
        });

        customButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The custom button opens Generator rather than Player, still tagged through
                // "from".
                Intent intent = new Intent(v.getContext(), Generator.class);
                intent.putExtra("from", "CUSTOM WAVE");
                startActivityForResult(intent, 1);
            }
        });

        questionMarkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Info reads a "status" extra, not "from", so it opens on its first tab; its back
                // button returns RESULT_OK with Status true.
                Intent intent = new Intent(v.getContext(), Info.class);
                intent.putExtra("from", "Question Mark");
                startActivityForResult(intent, 1);
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A market: URI is handled by a store app, and appending this app's package name
                // opens its own listing.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen off the back stack once the user leaves it,
                // and NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // With no app for market: URIs, startActivity throws
                    // ActivityNotFoundException, so the same listing is opened through an http URL
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
            }
        });

        promoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same flow as the rate button, but for a fixed package id instead of this app's.
                Uri uri = Uri.parse("market://details?id=com.example.sampleplus");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.sampleplus")));
                }
            }
        });

        // getInt defaults to 0, so a fresh install shows the dialog. The flag is written before
        // the dialog is shown, so leaving the screen without touching the dialog still counts as
        // shown.
        int promoDisplayed = preferences.getInt("PROMO_DISP", 0);
        if (promoDisplayed == 0) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putInt("PROMO_DISP", 1);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later onCreate in the same process already reads 1.
            prefsEditor.apply();

            final Dialog dialog = new Dialog(MainMenu.this);
            // The layout is inflated with a null parent, so layout parameters on the root element
            // of promote_dialog are ignored.
            RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.promote_dialog, null);
            // A transparent window background lets the layout's own shape and colors show without
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            Button saveButton = (Button) layout.findViewById(R.id.saveButton);
            Button goButton = (Button) layout.findViewById(R.id.goButton);
            // Back or a tap outside cancels the dialog; this listener only closes it, and
            // PROMO_DISP stays 1.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog without opening the store; the dialog does not come back
                    // because PROMO_DISP is already 1.
                    dialog.dismiss();
                    dialog.cancel();
                }
            });

            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("market://details?id=com.example.sampleplus");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.sampleplus")));
                    }
                    // Runs after either store attempt, so the dialog closes whether the store app
                    // or the web page opened.
                    dialog.cancel();
                }
            });

            // requestWindowFeature must come before setContentView, or Android throws an
            // AndroidRuntimeException.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.show();
        }
    }
}
