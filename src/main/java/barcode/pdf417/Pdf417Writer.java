/*
 * Renders text as a PDF417 barcode into a ZXing BitMatrix. encode reads optional hints into a
 * PDF417 encoder, along with a margin and an error-correction level. encodeMatrix then generates
 * the symbol and rotates it when its orientation disagrees with the requested size. It also picks
 * a whole-number scale. buildMatrix copies the modules into a vertically flipped bit matrix with
 * the margin on every side.
 */
package barcode.pdf417;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

public final class Pdf417Writer implements Writer {
    /**
     * The output is the input size plus the margin on each side. Input row 0 lands on the lowest
     * non-margin row, and later rows move upward, so the image is flipped vertically. With two
     * rows and margin 30, the output height is 62: row 0 goes to y=31 and row 1 to y=30, and
     * columns shift right by 30.
     */
    private static BitMatrix buildMatrix(byte[][] input, int margin) {
        BitMatrix output = new BitMatrix(input[0].length + (margin * 2), input.length + (margin * 2));
        output.clear();
        int padTop = (output.getHeight() - margin) - 1;
        int y2 = 0;
        while (y2 <= input.length - 1) {
            byte[] inputY = input[y2];
            for (int x2 = 0; x2 <= input[0].length - 1; x2++) {
                if (inputY[x2] == 1) {
                    output.set(x2 + margin, padTop);
                }
            }
            y2++;
            padTop--;
        }
        return output;
    }

    private static BitMatrix encodeMatrix(PDF417 encoder, String contents, int corrections, int width, int height, int margin) throws WriterException {
        int scale;
        encoder.generateBarcodeLogic(contents, corrections);
        // The arguments are x scale then y scale, so this draft repeats each row four times. It is
        // only used to decide orientation and scale.
        byte[][] input = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Rotates when a taller-than-wide target meets a wider-than-tall symbol, or the reverse;
        // equal dimensions count as not tall.
        if ((height > width) != (input[0].length < input.length)) {
            input = rotate(input);
            rotated = true;
        }
        int scaleX = width / input[0].length;
        int scaleY = height / input.length;
        // The scale is the smaller whole-number ratio, so both axes fit. For a 100 by 40 draft in
        // a 400 by 200 target, scaleX 4 and scaleY 5 give 4, and the symbol is regenerated at 4 by
        // 16. Ratios of 0 or 1 keep the draft as it is, so the result can exceed the target, and
        // buildMatrix adds the margin on top in every case.
        if (scaleX < scaleY) {
            int scale2 = scaleX;
            scale = scale2;
        } else {
            int scale3 = scaleY;
            scale = scale3;
        }
        if (scale > 1) {
            byte[][] input2 = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
            if (rotated) {
                return buildMatrix(rotate(input2), margin);
            }
            return buildMatrix(input2, margin);
        }
        return buildMatrix(input, margin);
    }

    /**
     * Turns the array a quarter turn clockwise: the cell at row y, column x moves to row x, column
     * height−1−y. A 2-row by 3-column array becomes 3 rows by 2 columns.
     */
    private static byte[][] rotate(byte[][] input) {
        int width = input[0].length;
        int height = input.length;
        byte[][] output = (byte[][]) Array.newInstance(byte.class, width, height);
        for (int y = 0; y <= input.length - 1; y++) {
            int offsetX = (input.length - y) - 1;
            for (int x = 0; x <= input[0].length - 1; x++) {
                output[x][offsetX] = input[y][x];
            }
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override // zxing.Writer
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();
        // Defaults used unless a hint overrides them: a 30-module margin and error-correction
        // level 2.
        int margin = 30;
        int errorCorrectionLevel = 2;
        // Hint values are read through toString, so both strings and typed values work. An unknown
        // Compaction name, a non-numeric margin or level, or a dimensions value that is not a
        // Dimensions throws.
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                Dimensions castedHints = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(castedHints.getMaxCols(), castedHints.getMinCols(), castedHints.getMaxRows(), castedHints.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        return encodeMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
    }
}
