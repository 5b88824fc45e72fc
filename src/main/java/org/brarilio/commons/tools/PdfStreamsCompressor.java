/*
 * Re-encodes every unfiltered stream longer than 20 bytes in a loaded PDFBox document with the
 * Flate filter. collectStreams gathers all COSStream objects reached by PdfHelper.walkObjects into
 * PDStream wrappers, and compress() then rewrites each stream in place. Only the in-memory
 * document changes, and saving it is up to the caller.
 */
package org.brarilio.commons.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.brarilio.commons.misc.PdfHelper;

/**
 * Compressing the uncompressed streams in specified PDF using FLATE_DECODE compression algorithm.
 */
public class PdfStreamsCompressor {
  
  private PDDocument doc;
  
  public PdfStreamsCompressor(PDDocument doc) {
    this.doc = doc;
  }
  
  /**
   * Gathers the streams into a list first, so the walk is finished before any stream is rewritten.
   */
  private ArrayList<PDStream> collectStreams() {
    ArrayList<PDStream> streams = new ArrayList<>();
    PdfHelper.walkObjects(doc,
       (obj) -> {
          if (obj instanceof COSStream) {
            streams.add(new PDStream((COSStream)obj));
          }
      });
    return streams;
  }
  
  public void compress() {
    for (PDStream stream: collectStreams()) {
      List<COSName> filters = stream.getFilters();
      // Only streams with no filter list are touched; streams of 20 bytes or less are left alone.
      if (((filters == null) || (filters.size() == 0)) && (stream.getLength() > 20)) {
        // Try to compress filterless streams
        stream.getCOSObject().removeItem(COSName.DECODE_PARMS);
        OutputStream out = null;
        try {
          // The raw bytes must be read before createOutputStream replaces the stream's content.
          byte[] bytes = stream.toByteArray();
          out = stream.createOutputStream(COSName.FLATE_DECODE);
          out.write(bytes);
        } catch (IOException e) {
          // I/O failures become unchecked, so compress() stops at the first stream that fails.
          throw new RuntimeException(e);
        } finally {
          // Closing the output stream finishes writing the encoded data; errors on close are
          // ignored.
          IOUtils.closeQuietly(out);
        }
      }
    }
  }
  
  /**
   * Compressing the uncompressed streams in specified PDF using FLATE_DECODE compression algorithm.
   * @param doc PDF document.
   */
  public static void compress(PDDocument doc) {
    PdfStreamsCompressor compressor = new PdfStreamsCompressor(doc);
    compressor.compress();
  }
  
}
