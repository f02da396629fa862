package valnovex.personalaccounting.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The emoji field of the account and article forms: it reports the user's own edits, but not the
 * text that the screen puts in with setTextSilent.
 */
public class EmojiEditTextBase extends AppCompatEditText {

    public interface OnEmojiSelected {
        void onTextChangedManually(CharSequence s);
    }

    private OnEmojiSelected mListener;
    private boolean mSilent;

    public EmojiEditTextBase(Context context) {
        super(context);
    }

    public EmojiEditTextBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditTextBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(OnEmojiSelected listener) {
        mListener = listener;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mSilent && !Utils.isNull(mListener))
                    mListener.onTextChangedManually(s);
            }
        });
    }

    /**
     * Sets the text without reporting it as an edit.
     */
    public void setTextSilent(String text) {
        mSilent = true;
        try {
            setText(text);
        } finally {
            mSilent = false;
        }
    }

}
