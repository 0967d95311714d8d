package com.brarovik.imageedit.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovik.flo.R;

public class AboutFragment extends DialogFragment {
    Context context;
    Activity activity;
    LinearLayout subParent;
    ImageView logoView;
    ImageView closeButton;
    TextView versionLabel, versionNumber, versionDate, termsView, privacyView, copyrightView;

    String versionName = "1.0.0.4";
    String releaseDate = "January 4, 2018";
    final String websiteUrl = "https://vendor.example/";

    public AboutFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getContext();
        // Because of this cast, the dialog must be shown from ClsFloProcessingActivity; any other
        // host activity throws ClassCastException here.
        activity = (ClsFloProcessingActivity)getActivity();

        // Window features must be requested before content is added, which is why this runs before
        // the layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        subParent = (LinearLayout)view.findViewById(R.id.sub_parent);
        logoView = (ImageView) view.findViewById(R.id.logo_aboutus);

        ViewGroup.LayoutParams imgparams = logoView.getLayoutParams();
        // These sizes are raw pixels, not dp, so the logo looks larger or smaller depending on
        // screen density.
        imgparams.height = 98;
        imgparams.width = 196;
        logoView.setLayoutParams(imgparams);

        closeButton = (ImageView) view.findViewById(R.id.btncloseAbout);
        closeButton.setOnClickListener(closeListener);
        versionLabel = (TextView) view.findViewById(R.id.txt_version);
        versionNumber = (TextView) view.findViewById(R.id.version_number);
        versionDate = (TextView) view.findViewById(R.id.version_date);
        termsView = (TextView) view.findViewById(R.id.txt_terms);
        privacyView = (TextView) view.findViewById(R.id.txt_privacy);
        copyrightView = (TextView) view.findViewById(R.id.copyright);

        versionLabel.setText("Version: ");
        versionNumber.setText(versionName);
        versionDate.setText(releaseDate);
        termsView.setText("Terms of Service");
        privacyView.setText("Privacy Policy");

        String copyright = ("Copyright") + " " + ("2017") + " " + ("Vendor Labs") + ". " + ("All rights reserved.");
        copyrightView.setText(copyright);

        // Span runs from the first letter to the last letter of the company name
        int clickStart = copyright.indexOf("Vendor Labs".charAt(0));
        int clickEnd = copyright.indexOf("Vendor Labs".charAt("Vendor Labs".length() - 1));
        // LinkMovementMethod is what makes a TextView pass touches on to its ClickableSpans.
        copyrightView.setMovementMethod(LinkMovementMethod.getInstance());
        // The SPANNABLE buffer type makes getText return a Spannable, so the cast on the next line
        // succeeds.
        copyrightView.setText(copyright, TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) copyrightView.getText();

        ClickableSpan myClickableSpan = new ClickableSpan()
        {
            // This span's onClick does nothing; the page is opened by the view-level listener set
            // below.
            @Override
            public void onClick(View widget)
            {
            }
        };

        mySpannable.setSpan(myClickableSpan, clickStart, clickEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The copyright, terms and privacy texts all open the site page.
        View.OnClickListener webPageListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showWebPage(websiteUrl);
            }
        };
        copyrightView.setOnClickListener(webPageListener);
        termsView.setOnClickListener(webPageListener);
        privacyView.setOnClickListener(webPageListener);

        resizeLayout();

        sizeWindow();

        return view;

    }


    /**
     * Passes the URL to the dialog under the key "Url". Any exception while showing it is
     * swallowed, so a failure simply leaves nothing opened.
     */
    void showWebPage(String url){

        try{
            FragmentManager manager = getFragmentManager();
            WebViewDialogFragment webPageFrag = new WebViewDialogFragment();
            webPageFrag.setCancelable(true);

            Bundle mBundle = new Bundle();
            mBundle.putString("Url", url);

            webPageFrag.setArguments(mBundle);
            webPageFrag.show(manager, "Cls_WebViewFragment");

        }catch(Exception ex){}

    }


    /**
     * Sizes the inner layout in pixels from the screen metrics. In portrait it takes 50% of the
     * height and 70% of the width, so a 1080x1920 screen gives 756 wide by 960 high.
     */
    private void resizeLayout(){

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = 0;
        int width = 0;
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            height = metrics.heightPixels * 50 / 100;
            width = metrics.widthPixels * 70 / 100;

        }else{

            // In landscape this layout takes 70% of the screen height, matching the window size
            // set in sizeWindow.
            height = metrics.heightPixels * 70 / 100;
            width = metrics.widthPixels * 70 / 100;

        }

        // The cast requires the sub-parent to sit inside a RelativeLayout; otherwise it throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subParent.getLayoutParams();        
        // Changes the height and width to the specified *pixels*
        params.height = height;
        params.width = width;

        subParent.setLayoutParams(params);


    }


    /**
     * Applies the same percentages as resizeLayout to the dialog window itself, centred with zero
     * offsets, so the window matches its content.
     */
    private void sizeWindow(){

        Dialog dialog = getDialog();

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = 0;
        int width = 0;
        int orientation = context.getResources().getConfiguration().orientation;         

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            height = metrics.heightPixels * 50 / 100;
            width = metrics.widthPixels * 70 / 100;

        }else{

            height = metrics.heightPixels * 70 / 100;
            width = metrics.widthPixels * 70 / 100;

        }

        params.x = 0;
        params.y = 0;
        params.width = width;
        params.height = height;

        window.setAttributes(params);

    }


    /**
     * Because this is a field initializer, closeListener is assigned before onCreateView runs and
     * is not null when it is attached to the close button.
     */
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();


        }
    };
}
