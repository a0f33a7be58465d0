/*
 * EditText that keeps at most one watcher added through addTextChangedListener, dropping any
 * earlier one registered there, and tracks it in listeners so removeAllWatchers can take it off
 * the view.
 */
package com.briderio.blurimagevideo.components;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Iterator;

public class SingleListenerEditText extends AppCompatEditText {
    /**
     * Null until the first add and again after removeAllWatchers; it holds only watchers added
     * through this class.
     */
    private ArrayList<TextWatcher> listeners = null;

    public SingleListenerEditText(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    public void removeAllWatchers() {
        if (this.listeners != null) {
            Iterator<TextWatcher> it = this.listeners.iterator();
            while (it.hasNext()) {
                super.removeTextChangedListener(it.next());
            }
            this.listeners.clear();
            this.listeners = null;
        }
    }

    // Keeps only the most recently added watcher
    @Override
    public void addTextChangedListener(TextWatcher textWatcher) {
        removeAllWatchers();
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        this.listeners.add(textWatcher);
        super.addTextChangedListener(textWatcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher textWatcher) {
        if (this.listeners != null) {
            int index = this.listeners.indexOf(textWatcher);
            if (index >= 0) {
                this.listeners.remove(index);
            }
        }
        // Passed on to super whether or not the list held the watcher.
        super.removeTextChangedListener(textWatcher);
    }
}
