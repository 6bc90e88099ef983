/*
 * Checks GdpFrameDecoder and GdpPackage together. frame() builds a package and seals it into raw
 * bytes, and read() feeds byte chunks to a DecoderEmbedder that holds the decoder, then polls the
 * first decoded object. The decoder field lives for the whole test, so bytes left over from one
 * read stay buffered for the next, and extra decoded packages are taken with decoder.poll. Frames
 * are checked with and without gzip and the cipher.
 */
package com.norvaza.kuaixiao.session;

import com.zalderia.blueprint.net.message.core.handler.GdpFrameDecoder;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import com.norvaza.kuaixiao.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The GDP wire: frames cut from the byte stream, gzip and the channel cipher, both ways. */
@RunWith(RobolectricTestRunner.class)
public class GdpWireTest {

    final DecoderEmbedder<Object> decoder = new DecoderEmbedder<>(new GdpFrameDecoder());

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /**
     * Only the sequence number, the encryption and compression flags, the body and the attachment
     * vary. seal() must run before getRaw so the raw bytes are built.
     */
    static byte[] frame(int seq, byte encrypt, byte compress, String body, byte[] attachment) {
        GdpPackage pkg = new GdpPackage(5301, encrypt, compress, (byte) 1, seq, (byte) 1, (byte) 1,
                System.currentTimeMillis(), (short) 0, body, attachment);
        pkg.seal();
        return pkg.getRaw();
    }

    GdpPackage read(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            decoder.offer(ChannelBuffers.wrappedBuffer(chunk));
        }
        return (GdpPackage) decoder.poll();
    }

    @Test
    public void framesTogetherAndSplitAreCutOneAtATime() {
        byte[] first = frame(1, (byte) 1, (byte) 1, "{\"a\":1}", null);
        byte[] second = frame(2, (byte) 1, (byte) 1, "{\"b\":2}", null);
        // Four zero bytes come before the two frames. The decoder yields GdpPackage.EMPTY for
        // them, so the first poll gives EMPTY and the frames follow in order.
        byte[] both = new byte[4 + first.length + second.length];
        System.arraycopy(first, 0, both, 4, first.length);
        System.arraycopy(second, 0, both, 4 + first.length, second.length);
        assertSame("a heartbeat first", GdpPackage.EMPTY, read(both));
        assertEquals("{\"a\":1}", ((GdpPackage) decoder.poll()).getBodyText());
        assertEquals(2, ((GdpPackage) decoder.poll()).getSeq());

        // Twenty bytes are less than a whole frame, so the decoder keeps them and yields nothing
        // until the rest of the frame arrives.
        int cut = 20;
        assertNull(read(Arrays.copyOf(second, cut)));
        assertEquals("{\"b\":2}", read(Arrays.copyOfRange(second, cut, second.length)).getBodyText());

        byte[] broken = first.clone();
        // Flipping one byte inside the first frame spoils it. The decoder drops that frame and
        // goes on, so the second frame is the first one polled.
        broken[40] ^= 0x55;
        assertEquals("a broken frame is dropped, the next one read", 2, read(broken, second).getSeq());
    }

    @Test
    public void gzipAndCipherRoundTrip() {
        StringBuilder text = new StringBuilder("{\"list\":\"");
        for (int i = 0; i < 200; i++) {
            text.append("快销订单").append(i);
        }
        String body = text.append("\"}").toString();
        byte[] attachment = body.getBytes(StandardCharsets.UTF_8);
        // The same body is framed twice: compressed only, and compressed and encrypted with an
        // attachment.
        byte[] zipped = frame(8, (byte) 0, (byte) 2, body, null);
        byte[] sealed = frame(7, (byte) 1, (byte) 2, body, attachment);
        // The repeated text compresses well, so the gzip frame is smaller than the raw UTF-8 body.
        assertTrue("compressed", zipped.length < attachment.length);
        assertFalse("enciphered", Arrays.equals(Arrays.copyOfRange(zipped, 36, 60), Arrays.copyOfRange(sealed, 36, 60)));
        assertEquals(body, read(zipped).getBodyText());
        GdpPackage back = read(sealed);
        assertEquals(body, back.getBodyText());
        // The attachment comes back byte for byte after decryption.
        assertArrayEquals(attachment, back.attachment);
        // An empty body decodes to an empty string rather than null.
        assertEquals("an empty body", "", read(frame(9, (byte) 0, (byte) 1, "", null)).getBodyText());
    }
}
