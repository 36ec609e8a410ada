package eu.ralsaren.assecopos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import eu.ralsaren.assecopos.enums.MessageType;
import eu.ralsaren.assecopos.exceptions.PosParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card-terminal frames: the LRC covers body and ETX, and a frame is typed by the code after STX. */
@RunWith(RobolectricTestRunner.class)
public class PosDecoderTest {

    private final PosDecoder decoder = new PosDecoder();

    @Test
    public void testFrameCarriesLrcOfBodyAndEtx() {
        assertArrayEquals(new byte[]{0x02, 0x02, 0x00, 0x03, 0x03}, decoder.prepareTestRequest());
    }

    @Test
    public void messageTypeIsReadAfterStxAndBadFramesAreRefused() throws Exception {
        assertEquals(MessageType.HOLD, decoder.getMessageType(new byte[]{0x02, '2', '0', 0x03}));
        assertEquals(MessageType.RESPONSE, decoder.getMessageType(new byte[]{0x02, 0x02, '1', '0', 0x03}));
        assertThrows(PosParseException.class, () -> decoder.getMessageType(new byte[]{0x05, '1', '0'}));
        assertThrows(PosParseException.class, () -> decoder.getMessageType(new byte[]{0x02, '9', '9'}));
        assertThrows(PosParseException.class, () -> decoder.getMessageType(new byte[]{0x02}));
    }

    @Test
    public void theCurrencyFieldLeavesTheAmountExponentAsSent() throws Exception {
        byte[] body = ("10" + "0102000100000000010001010125120000" + "\u001c800\u001c\u001c-2\u001c978"
                + "\u001c".repeat(60) + "\u0003").getBytes("US-ASCII");
        byte[] frame = new byte[body.length + 3];
        frame[0] = frame[1] = 0x02;
        System.arraycopy(body, 0, frame, 2, body.length);
        for (byte b : body) frame[frame.length - 1] ^= b;
        PosResponse response = decoder.parseResponse(frame);
        assertEquals("800", response.getTransactionAmount());
        assertEquals("-2", response.getAmountExponent());
    }
}
