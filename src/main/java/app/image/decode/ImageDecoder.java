package app.image.decode;

import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;

/**
 * Base interface for a decoder for images.
 */
public interface ImageDecoder {
  /**
   * Decode an image.
   *
   * @param encodedImage Encoded image to decode
   * @param length amount to decode
   * @param qualityInfo quality info
   * @param options the options
   * @return The decoded image
   */
  public CloseableImage decode(
      EncodedImage encodedImage,
      int length,
      QualityInfo qualityInfo,
      ImageDecodeOptions options);
}
