package app.image.decode;

import android.graphics.ColorSpace;

import app.common.Preconditions;
import app.common.Supplier;
import app.common.Suppliers;
import app.graphics.BitmapUtils;
import app.image.memory.BitmapReference;
import app.image.model.BitmapImageFactory;
import app.image.model.DecodedImage;
import app.image.model.EncodedImage;
import app.image.model.QualityInfo;
import app.image.model.SimpleQualityInfo;
import app.image.model.StaticBitmapImage;
import app.image.options.DecodeOptions;
import app.image.platform.PlatformDecoder;

import com.facebook.imageformat.ImageFormat;
import com.facebook.imagepipeline.decoder.DecodeException;

import java.io.InputStream;
import java.util.Map;

/**
 * Chooses a decoder for each image. The options' custom decoder comes first, then one registered
 * for the format, then the built-in routing by format.
 */
public class ImageDecoderRouter implements ImageDecoder
{
  private final ImageDecoder webpDecoder;
  private final ImageDecoder jpegDecoder;
  private final PlatformDecoder platformDecoder;
  /**
   * Decides whether the image's own color space may fill in when the options give none. Set only
   * in the constructor.
   */
  private final Supplier colorSpaceSupplier;
  private final Map customDecoders;

  private final ImageDecoder defaultDecoder = new ImageDecoder()
  {
    @Override
    public DecodedImage decode(EncodedImage encodedImage, int length, QualityInfo qualityInfo, DecodeOptions options)
    {
      ImageFormat imageFormat = encodedImage.getImageFormat();

      // If the supplier yields true, options.colorSpace wins and the image's color space fills in.
      // Otherwise only options.colorSpace is used, and it may be null.
      final ColorSpace colorSpace = (Boolean)colorSpaceSupplier.get() ?
              (options.colorSpace != null ? options.colorSpace : encodedImage.getColorSpace()) : options.colorSpace;

      // Formats are compared by identity. A known format not listed here falls through to
      // decodeWithDefaults, and so does a null format.
      if (imageFormat == com.facebook.imageformat.b_2.b)
      {
        return decodeWithColorSpace(encodedImage, length, qualityInfo, options, colorSpace);
      }
      else if (imageFormat == com.facebook.imageformat.b_2.d)
      {
        return decodeWebp(encodedImage, length, qualityInfo, options);
      }
      else if (imageFormat == com.facebook.imageformat.b_2.k)
      {
        return decodeJpeg(encodedImage, length, qualityInfo, options);
      }
      else if (imageFormat == ImageFormat.UNKNOWN)
      {
        // UNKNOWN is rejected only at this point, after custom decoders have had their chance.
        throw new DecodeException("unknown image format", encodedImage);
      }

      return decodeWithDefaults(encodedImage, options);
    }
  };

  /**
   * Without a decoder map, only options.customImageDecoder can override the built-in routing.
   */
  public ImageDecoderRouter(
      final ImageDecoder webpDecoder,
      final ImageDecoder jpegDecoder,
      final PlatformDecoder platformDecoder)
  {
    this(
        webpDecoder,
        jpegDecoder,
        platformDecoder,
        /*customDecoders*/ null);
  }

  public ImageDecoderRouter(
      final ImageDecoder webpDecoder,
      final ImageDecoder jpegDecoder,
      final PlatformDecoder platformDecoder,
      final Map customDecoders)
  {
    this.webpDecoder = webpDecoder;
    this.jpegDecoder = jpegDecoder;
    this.platformDecoder = platformDecoder;
    this.customDecoders = customDecoders;
    this.colorSpaceSupplier = Suppliers.BOOLEAN_DEFAULT;
  }

  /**
   * Decodes the image with the custom decoder of the options, a decoder registered for its
   * format, or the default routing.
   *
   * @param encodedImage input image (encoded bytes plus meta data)
   * @param length amount to decode
   * @param qualityInfo quality information for the image
   * @param options the options
   * @return decoded image
   */
  @Override
  public DecodedImage decode(
      EncodedImage encodedImage,
      int length,
      QualityInfo qualityInfo,
      DecodeOptions options)
  {
    // override if custom decoder need to be used
    final ImageDecoder customDecoder = options.customImageDecoder;

    // A custom decoder in the options takes over completely, before the format is even resolved.
    if (customDecoder != null)
    {
      return customDecoder.decode(encodedImage, length, qualityInfo, options);
    }

    ImageFormat imageFormat = encodedImage.getImageFormat();

    // The format is read from the stream only when it is missing or unknown. The result is stored
    // on the image so later steps see it. With no stream, the format stays as it was.
    if (imageFormat == null || imageFormat == ImageFormat.UNKNOWN)
    {
      // resolve imageFormat from the stream
      InputStream is = encodedImage.getInputStream();

      if (is != null)
      {
        imageFormat = com.facebook.imageformat.d_2.c(is);
        encodedImage.setImageFormat(imageFormat);
      }
    }

    if (customDecoders != null)
    {
      // The lookup uses the format just detected, if detection ran.
      final ImageDecoder decoder = (ImageDecoder) customDecoders.get(imageFormat);

      if (decoder != null)
      {
        return decoder.decode(encodedImage, length, qualityInfo, options);
      }
    }

    return defaultDecoder.decode(encodedImage, length, qualityInfo, options);
  }

  /**
   * Decodes with the jpeg decoder, or with the defaults when it is missing or not wanted.
   *
   * @param encodedImage input image (encoded bytes plus meta data)
   * @param length amount to decode
   * @param qualityInfo quality information for the image
   * @param options the options
   * @return decoded image
   */
  public DecodedImage decodeJpeg(EncodedImage encodedImage, int length, QualityInfo qualityInfo, DecodeOptions options)
  {
    // If useDefaultDecoder is set or there is no jpeg decoder, the platform decoder handles the
    // image. length and qualityInfo are then ignored.
    if (options.useDefaultDecoder || jpegDecoder == null)
    {
      return decodeWithDefaults(encodedImage, options);
    }

    return jpegDecoder.decode(encodedImage, length, qualityInfo, options);
  }

  /**
   * Decodes with the webp decoder, or with the defaults when it is missing or not wanted.
   *
   * @param encodedBytes input bytes (encoded bytes plus meta data)
   * @param length amount to decode
   * @param qualityInfo quality information for the image
   * @param options the options
   * @return decoded image
   */
  public DecodedImage decodeWebp(EncodedImage encodedBytes, int length, QualityInfo qualityInfo, DecodeOptions options)
  {
    // A width or height of -1 is rejected before any decoder is chosen, including the platform
    // fallback.
    if (encodedBytes.getWidth() == -1 || encodedBytes.getHeight() == -1) {
      throw new DecodeException("image width or height is incorrect", encodedBytes);
    }

    if (options.useDefaultDecoder || webpDecoder == null)
    {
      return decodeWithDefaults(encodedBytes, options);
    }

    return webpDecoder.decode(encodedBytes, length, qualityInfo, options);
  }

  // Decodes the given length of the image with the platform decoder and the given ColorSpace.
  public StaticBitmapImage decodeWithColorSpace(
          EncodedImage encodedImage,
          int length,
          QualityInfo qualityInfo,
          DecodeOptions options,
          ColorSpace colorSpace)
  {
    // Decodes only the first length bytes. The given qualityInfo is kept, so a partial image
    // reports its own quality.
    BitmapReference bitmapReference = this.platformDecoder.decodeWithLength(
            encodedImage,
            options.bitmapConfig,
            null,
            length,
            colorSpace);

    try
    {
      // The local reference is closed in finally, whether creating the image succeeds or throws.
      BitmapUtils.applyBitmap(null, bitmapReference);
      Preconditions.checkNotNull(bitmapReference);
      StaticBitmapImage bitmapImage =
              BitmapImageFactory.create(bitmapReference, qualityInfo, encodedImage.getRotation(), encodedImage.getOrientation());
      bitmapImage.putExtra("is_rounded", false);
      return bitmapImage;
    }
    finally
    {
      BitmapReference.closeSafely(bitmapReference);
    }
  }

  /**
   * Decodes the whole image with the platform decoder.
   *
   * @param encodedImage input image (encoded bytes plus meta data)
   * @return a static bitmap image
   */
  public StaticBitmapImage decodeWithDefaults(EncodedImage encodedImage, DecodeOptions options) {
    // Ignores length and the caller's quality info. The whole image is decoded and reported as
    // full quality.
    BitmapReference bitmapReference =
            this.platformDecoder.decode(
                    encodedImage, options.bitmapConfig, null, options.colorSpace);
    try {
      BitmapUtils.applyBitmap(null, bitmapReference);
      Preconditions.checkNotNull(bitmapReference);
      StaticBitmapImage bitmapImage =
              BitmapImageFactory.create(bitmapReference, SimpleQualityInfo.FULL_QUALITY, encodedImage.getRotation(), encodedImage.getOrientation());
      bitmapImage.putExtra("is_rounded", false);
      return bitmapImage;
    } finally {
      BitmapReference.closeSafely(bitmapReference);
    }
  }

}
