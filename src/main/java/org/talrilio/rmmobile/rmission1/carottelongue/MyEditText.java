/*
 * Single-line AppCompatEditText that keeps a reference to the watcher registered through
 * addListener so it can be fetched later. setTextWatcher only replaces that stored reference
 * without registering the new watcher on the field.
 */
package org.talrilio.rmmobile.rmission1.carottelongue;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {


    private MyTextChangedListener textWatcher;

    public void addListener(MyTextChangedListener watcher){
        this.addTextChangedListener(watcher);
        this.textWatcher = watcher;
    }

    public MyEditText(Context context) {
        super(context);
        setSingleLine();
    }

    public MyTextChangedListener getTextWatcher() {
        return textWatcher;
    }

    public void setTextWatcher(MyTextChangedListener textWatcher) {
        this.textWatcher = textWatcher;
    }
}
