/*
 * Builds the edited article in onCreate, before any view exists, so onCreateView can read mArticle
 * and mIsNewArticle. The views never hold the article's state except the name label. Radio
 * buttons, the emoji field and icon taps write the image type, emoji text or resource id into
 * mArticle and then redraw through updateImageEmojiUI. The name goes through a text dialog into
 * the label, and saveArticle reads it back from there. Saving inserts or updates the row, then
 * clears the article cache before closing.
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

import com.google.android.flexbox.FlexboxLayout;

import valnovex.personalaccounting.R;
import valnovex.personalaccounting.database.articles.ArticleDbHelper;
import valnovex.personalaccounting.imagelibrary.ImageLibraryUI;
import valnovex.personalaccounting.model.Article;
import valnovex.personalaccounting.model.ArticleCache;
import valnovex.personalaccounting.utils.BaseFragment;
import valnovex.personalaccounting.utils.EmojiEditTextBase;
import valnovex.personalaccounting.utils.EmojiHelper;
import valnovex.personalaccounting.utils.ImageResourceUtils;
import valnovex.personalaccounting.utils.KeyboardUtils;
import valnovex.personalaccounting.utils.MessageUtils;
import valnovex.personalaccounting.utils.StringUtils;
import valnovex.personalaccounting.utils.TextViewHelperUIUtils;
import valnovex.personalaccounting.utils.UIUtils;

/**
 * Editor of an article: its name and an icon or emoji. Without an article id (or for an id that
 * is not found) it adds a new article of the given direction. OK saves and closes; a blank name
 * is refused.
 */
public class ArticleChangeFragment extends BaseFragment {

    /**
     * Argument keys for newInstance. NAME_MAX_LENGTH caps what the name dialog accepts.
     */
    private static final String EXTRA_DIRECTION = "EXTRA_DIRECTION";
    private static final String EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID";
    private static final int NAME_MAX_LENGTH = 40;

    private ImageView title_image_view;
    private ViewGroup article_name_frame;
    private TextView article_name_text;
    private RadioButton image_radio_button;
    private RadioButton emoji_radio_button;
    private ViewGroup image_scroll_frame;
    private ViewGroup emoji_frame;
    private ImageView current_image_view;
    private EmojiEditTextBase emoji_edit_text;

    /**
     * The article under edit; it is non-null after onCreate, and only saveArticle writes it to the
     * database.
     */
    private Article mArticle;
    /**
     * True when no id was given or its lookup gave null; it picks insert or update, the toolbar
     * title and the blank starting name.
     */
    private boolean mIsNewArticle;

    /**
     * The id is stored as a Serializable so that null can be passed, which means adding an
     * article.
     */
    public static ArticleChangeFragment newInstance(int direction, Integer articleId) {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_DIRECTION, direction);
        args.putSerializable(EXTRA_ARTICLE_ID, articleId);
        final ArticleChangeFragment fragment = new ArticleChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments and a null id both lead to no lookup.
        Integer articleId = isNull(getArguments()) ? null : (Integer) getArguments().getSerializable(EXTRA_ARTICLE_ID);
        if (!isNull(articleId)) {
            mArticle = ArticleDbHelper.get(getContext()).getArticleById(articleId);
        }
        // An id whose lookup returned null is treated exactly like no id.
        mIsNewArticle = isNull(mArticle);
        if (mIsNewArticle) {
            mArticle = new Article();
            // Without arguments the direction is left null.
            mArticle.setDirection(isNull(getArguments()) ? null : getArguments().getInt(EXTRA_DIRECTION));
            // A new article starts on the icon branch of updateImageEmojiUI, with
            // R.mipmap.ic_question passed there as the fallback for its unset resource id.
            mArticle.setImageType(IMAGE_TYPE_REGULAR);
        }
    }

    /**
     * The dialog result goes only into the label, not into mArticle. Cancel leaves the label as it
     * was.
     */
    private void inputArticleName() {
        if (isNull(getContext())) {
            return;
        }
        MessageUtils.showInputTextDialog(R.string.input_article, article_name_text.getText().toString(), NAME_MAX_LENGTH,
                getContext(), R.mipmap.ic_edit_gray, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        article_name_text.setText(value);
                    }

                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    private void saveArticle() {
        // Validation reads the label, because that is where inputArticleName put the name.
        if (StringUtils.isNullOrBlank(article_name_text.getText().toString())) {
            TextViewHelperUIUtils.blinkRedColor(article_name_frame, getContext());
            return;
        }
        // The label text is stored as shown, without trimming.
        mArticle.setName(article_name_text.getText().toString());
        if (mIsNewArticle) {
            ArticleDbHelper.get(getContext()).insert(mArticle);
        } else {
            ArticleDbHelper.get(getContext()).update(mArticle);
        }
        // Cleared after both insert and update so the cache no longer holds the articles from
        // before this save.
        ArticleCache.get().clear();
        setActivityResultOKAndClose();
    }

    /**
     * updateEmojiView is false when the change came from typing in the emoji field itself.
     */
    private void updateImageEmojiUI(boolean updateEmojiView) {
        // The image type alone decides which preview, radio button and frame are shown.
        boolean isEmoji = IMAGE_TYPE_EMOJI.equals(mArticle.getImageType());
        if (isEmoji) {
            Bitmap bitmap = EmojiHelper.getEmojiBitmap(mArticle.getImageEmojiText(), EmojiHelper.EmojiSizeTypes.LARGE, getContext());
            // A null bitmap leaves both previews showing their previous image.
            if (!isNull(bitmap)) {
                title_image_view.setImageBitmap(bitmap);
                current_image_view.setImageBitmap(bitmap);
            }
            // Skipped when the text came from the field itself, so the field is not rewritten
            // while the user types in it.
            if (updateEmojiView) {
                emoji_edit_text.setTextSilent(mArticle.getImageEmojiText());
            }
        } else {
            int imageResourceId = ImageResourceUtils.getImageResourceId(mArticle.getImageResourceId(), getContext(), R.mipmap.ic_question);
            title_image_view.setImageResource(imageResourceId);
            current_image_view.setImageResource(imageResourceId);
        }
        // Both radio buttons are set here so they follow mArticle whichever control made the
        // change.
        image_radio_button.setChecked(!isEmoji);
        emoji_radio_button.setChecked(isEmoji);
        UIUtils.setVisibility(image_scroll_frame, !isEmoji);
        UIUtils.setVisibility(emoji_frame, isEmoji);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_article_change, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        title_image_view = v.findViewById(R.id.title_image_view);
        ((TextView) v.findViewById(R.id.title_text_view)).setText(mIsNewArticle ? R.string.article_add : R.string.article_change);
        ImageButton ok_button = v.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(view -> saveArticle());

        article_name_frame = v.findViewById(R.id.article_name_frame);
        article_name_frame.setOnClickListener(view -> inputArticleName());
        article_name_text = v.findViewById(R.id.article_name_text);
        // A new article starts with a blank label, so saving it untouched is refused.
        article_name_text.setText(mIsNewArticle ? StringUtils.EMPTY_STRING : mArticle.getName());

        current_image_view = v.findViewById(R.id.current_image_view);
        image_radio_button = v.findViewById(R.id.image_radio_button);
        image_radio_button.setOnClickListener(view -> {
            mArticle.setImageType(IMAGE_TYPE_REGULAR);
            // The keyboard may still be open from the emoji field, which this switch hides.
            KeyboardUtils.hideKeyboard(requireView());
            updateImageEmojiUI(true);
        });
        emoji_radio_button = v.findViewById(R.id.emoji_radio_button);
        emoji_radio_button.setOnClickListener(view -> {
            mArticle.setImageType(IMAGE_TYPE_EMOJI);
            // An empty emoji would give nothing to draw, so the default emoji string is filled in
            // first.
            if (StringUtils.isNullOrBlank(mArticle.getImageEmojiText())) {
                mArticle.setImageEmojiText(getString(R.string.emoji_default));
            }
            updateImageEmojiUI(true);
        });
        image_scroll_frame = v.findViewById(R.id.image_scroll_frame);
        emoji_frame = v.findViewById(R.id.emoji_frame);
        emoji_edit_text = v.findViewById(R.id.emoji_edit_text);
        // Each manual edit copies the field text into mArticle, then redraws with false so the
        // field is left alone.
        emoji_edit_text.init(new EmojiEditTextBase.OnEmojiSelected() {
            @Override
            public void onTextChangedManually(CharSequence s) {
                mArticle.setImageEmojiText(emoji_edit_text.getText().toString());
                updateImageEmojiUI(false);
            }
        });

        // An icon whose tag is not a String clears the resource id, so the fallback icon is drawn.
        ImageLibraryUI.fillImageLibraryFlexFrameUI((FlexboxLayout) v.findViewById(R.id.article_icon_frame), getLayoutInflater(), getContext(),
                view -> {
                    // The tag of the tapped icon is its resource name.
                    mArticle.setImageResourceId(view.getTag() instanceof String ? (String) view.getTag() : null);
                    updateImageEmojiUI(false);
                });

        // The first draw passes true so the emoji field receives the article's stored emoji text.
        updateImageEmojiUI(true);
        return v;
    }
}
