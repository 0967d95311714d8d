/*
 * Builds a canvas-size form from the form_canvas layout and passes the typed width and height to
 * an OnCanvasSizeListener. createView inflates and wires the views once and keeps them in
 * rootView. The OK button, the cancel button and the keyboard Done action on either field all lead
 * to the listener. setListener must be called before the user can press anything, because submit
 * and the cancel handler call the listener with no null check.
 */
package com.brarovik.imageedit.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovik.flo.R;

public class CanvasSizeDialog{
    Context context;
    OnCanvasSizeListener listener;
    RelativeLayout popupLayout;
    ImageView okButton,cancelButton;
    EditText widthInput,heightInput;
    LinearLayout formLayout;
    /**
     * dialogHeight is applied in pixels to the form's layout height; defaultWidth and
     * defaultHeight are shown only as hints in the empty fields.
     */
    int dialogHeight,defaultWidth,defaultHeight;
    private View rootView=null;

    public CanvasSizeDialog(Context context,int dialogHeight,int defaultWidth,int defaultHeight){
        this.context=context;
        this.dialogHeight=dialogHeight;
        this.defaultWidth=defaultWidth;
        this.defaultHeight=defaultHeight;
    }
    public interface OnCanvasSizeListener{
        void onCanvasSizeConfirmed(String width,String height);
        void onCanvasSizeCancelled();
    }
    View.OnClickListener okClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v){
            submit();
        }
    };
    /**
     * Passes the raw strings on without parsing them, so the listener must cope with text that is
     * not a number. An empty field is not filled from its hint: width "800" with height "" shows
     * "Enter Height", and the listener is not called.
     */
    private void submit(){
        String width=widthInput.getText().toString();
        String height=heightInput.getText().toString();
        if(width.length()>0 && height.length()>0) {
            listener.onCanvasSizeConfirmed(width,height);
        }
        else if(width.length()<=0&& height.length()<=0){
            Toast.makeText(context,"Enter Width and Height", Toast.LENGTH_SHORT).show();
        }
        else if(width.length()<=0){
            Toast.makeText(context,"Enter Width", Toast.LENGTH_SHORT).show();
        }
        else if(height.length()<=0){
            Toast.makeText(context,"Enter Height", Toast.LENGTH_SHORT).show();
        }

    }
    View.OnClickListener cancelClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v){
            listener.onCanvasSizeCancelled();
        }
    };
    /**
     * Later calls return the same view without inflating or wiring it again. If anything throws,
     * the error is logged and whatever rootView holds is returned, which is null when inflation
     * itself failed.
     */
    public View createView(){
       try {
           if(rootView==null) {
               LayoutInflater inflater = (LayoutInflater) context
                       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               rootView = inflater.inflate(R.layout.form_canvas, null);
               popupLayout = (RelativeLayout) rootView.findViewById(R.id.rlcanvaspopup);
               formLayout = (LinearLayout) rootView.findViewById(R.id.llcanvaspopup);
               okButton = (ImageView) rootView.findViewById(R.id.btncvsok);
               cancelButton = (ImageView) rootView.findViewById(R.id.btncvscancel);
               widthInput = (EditText) rootView.findViewById(R.id.edtcvswidth);
               heightInput = (EditText) rootView.findViewById(R.id.edtcvsheight);
               widthInput.setHint(defaultWidth+"");
               heightInput.setHint(defaultHeight+"");
               okButton.setOnClickListener(okClickListener);
               cancelButton.setOnClickListener(cancelClickListener);

               // Only the height of the form's existing layout params is changed; its width stays
               // as the layout declares it.
               ViewGroup.LayoutParams params = formLayout.getLayoutParams();
               params.height = dialogHeight;
               formLayout.setLayoutParams(params);
               // Done on the keyboard submits just as OK does, and returning true consumes the
               // action. Any other action returns false, so its default handling, such as moving
               // focus, still happens.
               widthInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                   @Override
                   public boolean onEditorAction(TextView v, int actionId,KeyEvent event){
                       boolean handled = false;
                       if (actionId == EditorInfo.IME_ACTION_DONE) {
                           submit();
                           handled = true;
                       }
                       return handled;
                   }
               });
               heightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                   @Override
                   public boolean onEditorAction(TextView v, int actionId,KeyEvent event){
                       boolean handled = false;
                       if (actionId == EditorInfo.IME_ACTION_DONE) {
                           submit();
                           handled = true;
                       }
                       return handled;
                   }
               });
           }
       }catch(Exception e){
           e.printStackTrace();
       }
        return rootView;
    }
    public void setListener(OnCanvasSizeListener listener){
        this.listener=listener;
    }


}
