package app.image.decode;

import app.image.model.DecodedImage;
import app.image.model.EncodedImage;
import app.image.model.QualityInfo;
import app.image.options.DecodeOptions;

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
  public DecodedImage decode(
      EncodedImage encodedImage,
      int length,
      QualityInfo qualityInfo,
      DecodeOptions options);
}
