package app.image.decode;

import android.graphics.ColorSpace;

import app.graphics.BitmapUtils;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Supplier;
import com.facebook.common.internal.Suppliers;
import com.facebook.common.references.CloseableReference;
import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.decoder.DecodeException;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.platform.PlatformDecoder;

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
    public CloseableImage decode(EncodedImage encodedImage, int length, QualityInfo qualityInfo, ImageDecodeOptions options)
    {
      ImageFormat imageFormat = encodedImage.getImageFormat();

      // If the supplier yields true, options.colorSpace wins and the image's color space fills in.
      // Otherwise only options.colorSpace is used, and it may be null.
      final ColorSpace colorSpace = (Boolean)colorSpaceSupplier.get() ?
              (options.colorSpace != null ? options.colorSpace : encodedImage.getColorSpace()) : options.colorSpace;

      // Formats are compared by identity. A known format not listed here falls through to
      // decodeWithDefaults, and so does a null format.
      if (imageFormat == DefaultImageFormats.JPEG)
      {
        return decodeWithColorSpace(encodedImage, length, qualityInfo, options, colorSpace);
      }
      else if (imageFormat == DefaultImageFormats.GIF)
      {
        return decodeWebp(encodedImage, length, qualityInfo, options);
      }
      else if (imageFormat == DefaultImageFormats.WEBP_ANIMATED)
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
    this.colorSpaceSupplier = Suppliers.BOOLEAN_FALSE;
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
  public CloseableImage decode(
      EncodedImage encodedImage,
      int length,
      QualityInfo qualityInfo,
      ImageDecodeOptions options)
  {
    // override if custom decoder need to be used
    final com.facebook.imagepipeline.decoder.ImageDecoder customDecoder = options.customImageDecoder;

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
        imageFormat = ImageFormatChecker.getImageFormat_WrapIOException(is);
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
  public CloseableImage decodeJpeg(EncodedImage encodedImage, int length, QualityInfo qualityInfo, ImageDecodeOptions options)
  {
    // If forceStaticImage is set or there is no jpeg decoder, the platform decoder handles the
    // image. length and qualityInfo are then ignored.
    if (options.forceStaticImage || jpegDecoder == null)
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
  public CloseableImage decodeWebp(EncodedImage encodedBytes, int length, QualityInfo qualityInfo, ImageDecodeOptions options)
  {
    // A width or height of -1 is rejected before any decoder is chosen, including the platform
    // fallback.
    if (encodedBytes.getWidth() == -1 || encodedBytes.getHeight() == -1) {
      throw new DecodeException("image width or height is incorrect", encodedBytes);
    }

    if (options.forceStaticImage || webpDecoder == null)
    {
      return decodeWithDefaults(encodedBytes, options);
    }

    return webpDecoder.decode(encodedBytes, length, qualityInfo, options);
  }

  // Decodes the given length of the image with the platform decoder and the given ColorSpace.
  public CloseableStaticBitmap decodeWithColorSpace(
          EncodedImage encodedImage,
          int length,
          QualityInfo qualityInfo,
          ImageDecodeOptions options,
          ColorSpace colorSpace)
  {
    // Decodes only the first length bytes. The given qualityInfo is kept, so a partial image
    // reports its own quality.
    CloseableReference bitmapReference = this.platformDecoder.decodeJPEGFromEncodedImageWithColorSpace(
            encodedImage,
            options.bitmapConfig,
            null,
            length,
            colorSpace);

    try
    {
      // The local reference is closed in finally, whether creating the image succeeds or throws.
      BitmapUtils.applyToBitmap(null, bitmapReference);
      Preconditions.checkNotNull(bitmapReference);
      CloseableStaticBitmap bitmapImage =
              CloseableStaticBitmap.of(bitmapReference, qualityInfo, encodedImage.getRotationAngle(), encodedImage.getExifOrientation());
      bitmapImage.putExtra("is_rounded", false);
      return bitmapImage;
    }
    finally
    {
      CloseableReference.closeSafely(bitmapReference);
    }
  }

  /**
   * Decodes the whole image with the platform decoder.
   *
   * @param encodedImage input image (encoded bytes plus meta data)
   * @return a static bitmap image
   */
  public CloseableStaticBitmap decodeWithDefaults(EncodedImage encodedImage, ImageDecodeOptions options) {
    // Ignores length and the caller's quality info. The whole image is decoded and reported as
    // full quality.
    CloseableReference bitmapReference =
            this.platformDecoder.decodeFromEncodedImageWithColorSpace(
                    encodedImage, options.bitmapConfig, null, options.colorSpace);
    try {
      BitmapUtils.applyToBitmap(null, bitmapReference);
      Preconditions.checkNotNull(bitmapReference);
      CloseableStaticBitmap bitmapImage =
              CloseableStaticBitmap.of(bitmapReference, ImmutableQualityInfo.FULL_QUALITY, encodedImage.getRotationAngle(), encodedImage.getExifOrientation());
      bitmapImage.putExtra("is_rounded", false);
      return bitmapImage;
    } finally {
      CloseableReference.closeSafely(bitmapReference);
    }
  }

}
