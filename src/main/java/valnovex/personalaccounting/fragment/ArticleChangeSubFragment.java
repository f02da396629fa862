/*
 * Provides a screen that creates or edits one sub-article belonging to an article, covering its
 * name, voucher parsing rules and either a library image or an emoji as its icon. The article and
 * sub-article are loaded once in onCreate and then edited in memory. Text edits only reach the
 * shared mSubArticle on save, while icon choices are written into it and saved at once. Every save
 * writes the whole parent article back through ArticleDbHelper, clears ArticleCache and refreshes
 * the screen from mSubArticle.
 */
package valnovex.personalaccounting.fragment;

import static valnovex.personalaccounting.database.DbSchema.IMAGE_TYPE_EMOJI;
import static valnovex.personalaccounting.database.DbSchema.IMAGE_TYPE_REGULAR;
import static valnovex.personalaccounting.utils.Utils.isNull;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.flexbox.FlexboxLayout;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.imagelibrary.ImageLibraryUI;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleCache;
import valnovex.personalaccounting.model.ArticleSub;
import valnovex.personalaccounting.utils.ActivityEnabledListener;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.EmojiEditTextBase;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.KeyboardUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.TextViewHelperUIUtils;
import valnovex.personalaccounting.utils.UIUtils;
import valnovex.personalaccounting.utils.Utils;

public class ArticleChangeSubFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID";
    private static final String EXTRA_SUB_ARTICLE_ID = "EXTRA_SUB_ARTICLE_ID";

    private ImageView title_image_view;
    private TextView title_text_view;
    private ImageButton ok_button;
    private ViewGroup article_name_frame;
    private ImageView article_image_view;
    private TextView article_name_text;
    private ViewGroup article_sub_name_frame;
    private TextView article_sub_name_text;
    private ViewGroup article_sub_parsing_rules_frame;
    private TextView article_sub_parsing_rules_text;
    private RadioButton image_radio_button;
    private RadioButton emoji_radio_button;
    private ViewGroup image_scroll_frame;
    private ViewGroup emoji_frame;
    private FlexboxLayout article_icon_frame;
    private ImageView current_image_view;
    private EmojiEditTextBase emoji_edit_text;

    /**
     * Parent article loaded in onCreate; stays null when no arguments are given or the article id
     * is 0, and then nothing can be created or saved.
     */
    private Article mArticle;
    /**
     * Sub-article being edited. It starts null for a new one, and
     * checkAndCreateSubArticleObjIfNeeded attaches a fresh one to mArticle the first time it runs.
     */
    private ArticleSub mSubArticle;

    /**
     * Keeps mSubArticle tied to mArticle. A missing sub-article gets the article's next id and is
     * added; an existing one is passed to replaceSubArticle. It does nothing without an article,
     * so callers must still check mSubArticle for null afterwards.
     */
    private void checkAndCreateSubArticleObjIfNeeded() {
        if (isNull(mArticle)) {
            return;
        }
        if (isNull(mSubArticle)) {
            mSubArticle = new ArticleSub(mArticle.getNextSubArticleId());
            mArticle.addSubArticle(mSubArticle);
        } else {
            mArticle.replaceSubArticle(mSubArticle);
        }
    }

    private void inputSubArticleName() {
        if (isNull(getContext())) {
            return;
        }
        // The typed name only reaches the text view here; it is copied into mSubArticle and stored
        // when saveSubArticle runs.
        MessageUtils.showInputTextDialog(
                R.string.input_sub_article,
                article_sub_name_text.getText().toString(),
                40,
                getContext(),
                R.mipmap.ic_edit_gray,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(final String value) {
                        // The result is applied only if an activity is available, and it is posted
                        // to that activity's UI thread before the text view is touched.
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(final FragmentActivity activity) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        article_sub_name_text.setText(value);
                                    }
                                });
                            }
                        });
                    }
                }
        );
    }

    private void inputSubArticleParsingRules() {
        if (isNull(getContext())) {
            return;
        }
        // Works like inputSubArticleName but edits the parsing rules, passing 0 where the name
        // dialog passes 40.
        MessageUtils.showInputTextDialog(
                R.string.input_sub_parsing_rules,
                article_sub_parsing_rules_text.getText().toString(),
                0,
                getContext(),
                R.mipmap.ic_edit_gray,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(final String value) {
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(final FragmentActivity activity) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        article_sub_parsing_rules_text.setText(value);
                                    }
                                });
                            }
                        });
                    }
                }
        );
    }

    /**
     * Ids are stored as Integer objects but read with getInt, so a null id reads back as 0; an
     * article id of 0 makes onCreate skip the lookup.
     */
    public static ArticleChangeSubFragment newInstance(Integer articleId, Integer articleSubId) {
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_ARTICLE_ID, articleId);
        args.putSerializable(EXTRA_SUB_ARTICLE_ID, articleSubId);
        final ArticleChangeSubFragment fragment = new ArticleChangeSubFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only once an activity is available. A blank name blinks the name frame and stops before
     * anything is changed. Otherwise the name and rules are copied from the text views, and the
     * whole parent article is written, since the sub-article is stored as part of it.
     */
    private void saveSubArticle(boolean isExitAfterSave) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                if (!checkArticleSubName()) {
                    return;
                }

                checkAndCreateSubArticleObjIfNeeded();
                mSubArticle.setName(article_sub_name_text.getText().toString());
                mSubArticle.setVoucherParsingRules(article_sub_parsing_rules_text.getText().toString());
                ArticleDbHelper.get(getContext()).update(mArticle);

                // Refreshing after the write makes the title show the change text, because
                // mSubArticle now exists.
                updateUI();
                // The cache is cleared so that later reads of articles pick up the saved
                // sub-article.
                ArticleCache.get().clear();

                // Closing is used by the OK button; icon changes pass false so the user stays on
                // the screen.
                if (isExitAfterSave) {
                    setActivityResultOKAndClose();
                } else {
                    setActivityResultOK();
                }
            }
        });
    }

    /**
     * The emoji is set on the object before saving, so it stays in memory even when the save is
     * stopped by a blank name.
     */
    private void saveSubArticleEmoji(String emojiText) {
        checkAndCreateSubArticleObjIfNeeded();
        if (isNull(mSubArticle)) {
            return;
        }
        mSubArticle.setImageEmojiText(emojiText);
        saveSubArticle(false);
    }

    /**
     * Called by the image library click listener; a null id is passed through when the tapped view
     * has no String tag.
     */
    private void saveSubArticleImageResourceId(String imageResourceId) {
        checkAndCreateSubArticleObjIfNeeded();
        if (isNull(mSubArticle)) {
            return;
        }
        mSubArticle.setImageResourceId(imageResourceId);
        saveSubArticle(false);
    }

    private void updateFlexFrameUI() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each library cell is expected to carry its image resource id as a String tag.
                saveSubArticleImageResourceId(v.getTag() instanceof String ? (String)v.getTag() : null);
            }
        };

        ImageLibraryUI.fillImageLibraryFlexFrameUI(
                article_icon_frame,
                getLayoutInflater(),
                getContext(),
                clickListener);

    }

    /**
     * Shows the icon in both the title and the preview image, then shows either the image library
     * or the emoji editor, never both. Pass false while the user is typing emoji, so that their
     * input is not overwritten.
     */
    private void updateImageEmojiUI(boolean updateEmojiView) {
        checkAndCreateSubArticleObjIfNeeded();
        if (!isNull(mSubArticle) && IMAGE_TYPE_EMOJI.equals(mSubArticle.getImageType())) {
            Bitmap bitmap = EmojiHelper.getEmojiBitmap(
                    mSubArticle.getImageEmojiText(),
                    EmojiHelper.EmojiSizeTypes.LARGE,
                    getContext());
            // If no bitmap can be made from the emoji text, the previous images stay on screen.
            if (!Utils.isNull(bitmap)) {
                title_image_view.setImageBitmap(bitmap);
                current_image_view.setImageBitmap(bitmap);
            }
            if (updateEmojiView) {
                // Writes the emoji text through setTextSilent rather than setText.
                emoji_edit_text.setTextSilent(mSubArticle.getImageEmojiText());
            }
        } else {
            // No sub-article here means there is no parent article, so only the title gets the add
            // icon.
            if (isNull(mSubArticle)) {
                title_image_view.setImageResource(R.drawable.ic_add);
            } else if ((isNull(getContext()) || isNull(getContext().getResources()))) {
                    // do nothing
            } else {
                // An id that cannot be resolved falls back to the question-mark icon.
                int imageResourceId = ImageResourceUtils.getImageResourceId(mSubArticle.getImageResourceId(), getContext(), R.mipmap.ic_question);
                title_image_view.setImageResource(imageResourceId);
                current_image_view.setImageResource(imageResourceId);
            }
        }

        article_image_view.setImageBitmap(EmojiHelper.getBitmapByImageObject(mArticle, getContext()));
        // Visibility follows the same emoji test as the radio buttons in updateUI, so a missing
        // sub-article shows the image library.
        UIUtils.setVisibility(image_scroll_frame, isNull(mSubArticle) || !IMAGE_TYPE_EMOJI.equals(mSubArticle.getImageType()));
        UIUtils.setVisibility(emoji_frame, !isNull(mSubArticle) && IMAGE_TYPE_EMOJI.equals(mSubArticle.getImageType()));
    }

    /**
     * Treats a null or blank name as invalid and flashes the name frame red as the only feedback.
     */
    protected boolean checkArticleSubName() {
        // Name
        if (isNull(article_sub_name_text.getText()) ||
                StringUtils.isNullOrBlank(article_sub_name_text.getText().toString())) {
            TextViewHelperUIUtils.blinkRedColor(article_sub_name_frame, getContext());
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isNull(getArguments())) {
            return;
        }

        // A missing key reads as 0, so getSubArticleById receives 0 when no sub-article id was
        // given.
        int articleId = getArguments().getInt(EXTRA_ARTICLE_ID);
        int articleSubId = getArguments().getInt(EXTRA_SUB_ARTICLE_ID);
        mArticle = articleId == 0 ? null : ArticleDbHelper.get(getContext()).getArticleById(articleId);
        if (!isNull(mArticle)) {
            mSubArticle = mArticle.getSubArticleById(articleSubId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_article_change_sub, container, false);

        // Views are bound in the order below, and every field must be set before updateUI runs at
        // the end.
        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        title_image_view = v.findViewById(R.id.title_image_view);
        title_text_view = v.findViewById(R.id.title_text_view);
        ok_button = v.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveSubArticle(true);
            }
        });
        article_name_frame = v.findViewById(R.id.article_name_frame);
        article_image_view = v.findViewById(R.id.article_image_view);
        article_name_text = v.findViewById(R.id.article_name_text);
        article_sub_name_frame = v.findViewById(R.id.article_sub_name_frame);
        article_sub_name_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                inputSubArticleName();
            }
        });
        article_sub_name_text = v.findViewById(R.id.article_sub_name_text);
        article_sub_parsing_rules_frame = v.findViewById(R.id.article_sub_parsing_rules_frame);
        article_sub_parsing_rules_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                inputSubArticleParsingRules();
            }
        });
        article_sub_parsing_rules_text = v.findViewById(R.id.article_sub_parsing_rules_text);
        current_image_view = v.findViewById(R.id.current_image_view);
        image_radio_button = v.findViewById(R.id.image_radio_button);
        UIUtils.setOnClickListener(image_radio_button, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The sub-article is created first so the type can be set on it; the change is
                // only shown here and is persisted by the next save.
                checkAndCreateSubArticleObjIfNeeded();
                mSubArticle.setImageType(IMAGE_TYPE_REGULAR);
                // Hides the keyboard that the emoji editor may have opened, since the emoji frame
                // is about to be hidden.
                KeyboardUtils.hideKeyboard(requireView());
                updateImageEmojiUI(true);
            }
        });
        emoji_radio_button = v.findViewById(R.id.emoji_radio_button);
        UIUtils.setOnClickListener(emoji_radio_button, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                checkAndCreateSubArticleObjIfNeeded();
                mSubArticle.setImageType(IMAGE_TYPE_EMOJI);
                // Switching to emoji with no stored text fills in the default emoji, so the
                // preview has something to draw.
                if (StringUtils.isNullOrBlank(mSubArticle.getImageEmojiText())) {
                    mSubArticle.setImageEmojiText(getString(R.string.emoji_default));
                }
                updateImageEmojiUI(true);
            }
        });
        image_scroll_frame = v.findViewById(R.id.image_scroll_frame);
        emoji_frame = v.findViewById(R.id.emoji_frame);
        article_icon_frame = v.findViewById(R.id.article_icon_frame);
        emoji_edit_text = v.findViewById(R.id.emoji_edit_text);
        emoji_edit_text.init(new EmojiEditTextBase.OnEmojiSelected() {
            @Override
            public void onTextChangedManually(CharSequence s) {
                // Each manual edit is saved at once, and the refresh passes false so the edit text
                // is not rewritten while the user types.
                saveSubArticleEmoji(emoji_edit_text.getText().toString());
                updateImageEmojiUI(false);
            }
        });

        // updateUI already calls updateImageEmojiUI(false); the call with true that follows also
        // fills the emoji edit text from the stored value.
        updateUI();
        updateImageEmojiUI(true);
        updateFlexFrameUI();

        return v;
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Captured before the creation call, which makes mSubArticle non-null whenever an article
        // exists. For example, opening a new sub-article shows the add title the first time, and
        // every later refresh shows the change title.
        final boolean isNewSubArticle = isNull(mSubArticle);
        checkAndCreateSubArticleObjIfNeeded();

        title_text_view.setText(isNewSubArticle ?
                R.string.article_sub_add : R.string.article_sub_change);

        // Without a parent article nothing can be saved, so the OK button is hidden.
        ok_button.setVisibility(isNull(mArticle) ? View.GONE : View.VISIBLE);

        article_name_text.setText(!isNull(mArticle) ?
                mArticle.getName() : StringUtils.EMPTY_STRING);
        article_sub_name_text.setText(!isNull(mSubArticle) ?
                mSubArticle.getName() : StringUtils.EMPTY_STRING);
        article_sub_parsing_rules_text.setText(!isNull(mSubArticle) ?
                mSubArticle.getVoucherParsingRules() : StringUtils.EMPTY_STRING);

        // The regular-image button is checked for any type other than emoji, including when there
        // is no sub-article.
        image_radio_button.setChecked(isNull(mSubArticle) || !IMAGE_TYPE_EMOJI.equals(mSubArticle.getImageType()));
        emoji_radio_button.setChecked(!isNull(mSubArticle) && IMAGE_TYPE_EMOJI.equals(mSubArticle.getImageType()));

        // Passes false so the emoji edit text keeps whatever it currently shows.
        updateImageEmojiUI(false);
    }

}
