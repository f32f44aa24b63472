/*
 * Checks WeComMarkdownSender.send against a local mock webhook: only a 200 reply whose JSON has
 * errcode 0 counts as sent.
 */
package com.fenralor.common;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WeComMarkdownSenderTest {

    @Test
    void onlyAnErrcodeZeroReplyCountsAsSent() throws Exception {
        WeComMarkdownSender sender = new WeComMarkdownSender();
        try (MockWebServer webhook = new MockWebServer()) {
            webhook.enqueue(new MockResponse().setBody("{\"errcode\":0,\"errmsg\":\"ok\"}"));
            // A 200 reply with a non-zero errcode fails, and so does a 500 whose body still says
            // errcode 0.
            webhook.enqueue(new MockResponse().setBody("{\"errcode\":93000,\"errmsg\":\"invalid webhook url\"}"));
            webhook.enqueue(new MockResponse().setResponseCode(500).setBody("{\"errcode\":0}"));
            String url = webhook.url("/send?key=k").toString();

            assertTrue(sender.send(url, "a"));
            assertFalse(sender.send(url, "b"));
            assertFalse(sender.send(url, "c"));
            // Three sends made three requests, so a failed send is not retried.
            assertEquals(3, webhook.getRequestCount());
        }
    }
}
