package valnovex.personalaccounting.model;

/**
 * This interface describes elements that can have a picture (image resource) or/and emoji.
 */
public interface ImageEmojiSupporting {

    /**
     * Compared with DbSchema.IMAGE_TYPE_EMOJI; any other value, including null, selects the image
     * resource.
     */
    Integer getImageType();

    String getImageResourceId();

    String getImageEmojiText();
}
