package com.cyvenia.mintegrate.chipandpin.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvenia.mintegrate.chipandpin.driver.buffer.ResponseBuffer;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadBinaryRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetCardDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardEventParser;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;

import de.greenrobot.event.EventBus;

/**
 * The reader protocol the reader jobs rest on: command frames out, reply frames in (cut, chained,
 * parsed into the template's tags, posted as CardResponse on the event bus).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameAndTlvTest {

    /** Subscriber on the event bus, as the transaction services are. */
    public static class Replies {
        /**
         * Replies are polled from the test thread, so a blocking queue hands them across threads.
         */
        final BlockingQueue<CardResponse> received = new LinkedBlockingQueue<CardResponse>();

        public void onEvent(CardResponse response) {
            received.add(response);
        }
    }

    private final Replies replies = new Replies();
    private ResponseBuffer buffer;

    @Before
    public void setUp() {
        // Ahead of any SDK service still registered, which would cancel the reply's delivery.
        EventBus.getDefault().register(replies, Integer.MAX_VALUE);
        buffer = new ResponseBuffer();
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's subscriber from receiving replies posted by later tests.
        buffer.stop();
        EventBus.getDefault().unregister(replies);
    }

    /** One reader frame: 01 PCB LEN body CHK, CHK = XOR of the bytes before it. */
    private static String frame(int pcb, String body) {
        // LEN is the body's byte count, e.g. "9000" gives 02 and the frame 010002 9000 CHK.
        String head = "01" + HexUtil.toHex((byte) pcb) + HexUtil.toHex((byte) (body.length() / 2)) + body;
        return head + HexUtil.checksum(head);
    }

    /**
     * Chunk sizes are in bytes, two hex characters each. Whatever is left after the last chunk
     * goes in a final append. The chunks must not add up to more than the string, or substring
     * throws.
     */
    private void feed(String hex, int... chunkBytes) {
        int pos = 0;
        for (int n : chunkBytes) {
            buffer.append(hex.substring(pos, pos + 2 * n), false);
            pos += 2 * n;
        }
        buffer.append(hex.substring(pos), false);
    }

    private CardResponse nextReply() throws InterruptedException {
        // Waits up to 5 s and fails rather than hanging when no reply is posted.
        CardResponse response = replies.received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no CardResponse posted", response);
        return response;
    }

    @Test
    public void commandFramesCarryLengthPayloadAndXorCheckByte() {
        // 01 PCB LEN CLA INS P1 P2 Lc data CHK (the MAC data sent during a payment)
        SetCardDataRequest setCardData = new SetCardDataRequest();
        setCardData.setCardData("MAC.data", "0102");
        // LEN 0x17 = 23 is 4 header bytes + Lc + 18 data bytes. Lc 0x12 = 18 is E010 plus 16 inner
        // bytes: 8408 with 8 bytes, then DFAE0602 with 2.
        assertArrayEquals(HexUtil.hexToBytes("010017" + "EEE40000" + "12"
                + "E010" + "8408" + "4D41432E64617461" + "DFAE0602" + "0102" + "75"), setCardData.toBytes());

        // 01 PCB LEN CLA INS P1 P2 Lc data Le CHK (a read of 255 bytes at the three-byte offset 012345)
        ReadBinaryRequest readBinary = new ReadBinaryRequest();
        assertTrue(readBinary.readBinary(0x012345, 255));
        // The offset 0x012345 is split three ways: 01 goes into P1 with bit 7 set (81), 23 goes
        // into P2, and 45 is the single data byte (Lc 01). LEN 7 = 4 + 1 + 1 + 1, and Le FF asks
        // for 255.
        assertArrayEquals(HexUtil.hexToBytes("010007" + "00B08123" + "0145" + "FF" + "AF"), readBinary.toBytes());
    }

    @Test
    public void chainedReplyInArbitraryChunksIsJoinedAndParsedIntoTemplateTags() throws Exception {
        String tags = "9F1E083132333435363738" + "5F2403301231" + "DFA2080131";
        // E1 length 0x16 = 22 bytes, the sum of the three tags (11 + 6 + 5). The body is 26 bytes
        // in total.
        String body = "E116" + tags + "9000";
        // the first frame is chained (PCB bit 0), the second ends the reply
        String bytes = frame(0x01, body.substring(0, 20)) + frame(0x00, body.substring(20));
        // cuts inside a header, before a check byte, and across the two frames
        feed(bytes, 2, 11, 3);

        // The first frame is 14 bytes (3 header + 10 body + check). The cuts fall at 2, 13 and 16
        // bytes, so the last one lands two bytes into the second frame.
        CardResponse reply = nextReply();
        assertFalse(reply.isError());
        assertTrue(reply.isSolicited());
        assertEquals("90", reply.getSw1());
        assertEquals("00", reply.getSw2());
        assertEquals(TagValueList.TemplateType.E1, reply.getTagValues().getTemplateType());
        assertEquals(Arrays.asList("E1", tags, "9F1E", "3132333435363738", "5F24", "301231", "DFA208", "31"),
                reply.getTagValues().getValues());
    }

    @Test
    public void unsolicitedCardStatusEventTellsCardInsertedThenRemoved() throws Exception {
        // PCB 0x40 marks the reply unsolicited. The cut at 5 bytes falls inside the body.
        feed(frame(0x40, "E104" + "48020300" + "9000"), 5);
        CardResponse inserted = nextReply();
        assertFalse(inserted.isSolicited());
        assertEquals(TagValueList.TemplateType.E1, inserted.getTagValues().getTemplateType());
        CardEventParser event = new CardEventParser();
        assertTrue(event.parseEvents(inserted.getTagValues().getValues()));
        assertTrue(event.isCardPresent());
        assertTrue(event.isChipCard());

        feed(frame(0x40, "E104" + "48020000" + "9000"));
        CardResponse removed = nextReply();
        event = new CardEventParser();
        assertTrue(event.parseEvents(removed.getTagValues().getValues()));
        assertFalse(event.isCardPresent());
    }

    @Test
    public void statusWordOtherThan9000IsAnErrorWithoutTemplate() throws Exception {
        // Any status word other than 9000 yields an error reply with no tag list.
        feed(frame(0x00, "9F41"));
        CardResponse cancelled = nextReply();
        assertTrue(cancelled.isError());
        assertEquals("9F41", cancelled.getCommandHigh() + cancelled.getCommandLow());
        assertNull(cancelled.getTagValues());

        // After an error reply the buffer still parses the next frame.
        feed(frame(0x00, "9000"));
        assertFalse(nextReply().isError());
    }
}
