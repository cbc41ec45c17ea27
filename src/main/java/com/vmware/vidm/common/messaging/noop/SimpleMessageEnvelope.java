package com.vmware.vidm.common.messaging.noop;

import com.vmware.vidm.common.messaging.Message;
import com.vmware.vidm.common.messaging.MessageEnvelope;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * MessageEnvelope "in memory" implementation for messaging providers that do not
 * explicitly require envelope context.
 *
 * This implementation offers a POJO Envelope representation that does not track listener
 * distribution across distributed systems.
 *
 */
public class SimpleMessageEnvelope implements MessageEnvelope {

    private String messageId;

    private Message content;

    private Instant sent;

    public SimpleMessageEnvelope(Message content) {
        this.content = content;
        // Ten random letters, not checked for uniqueness and unrelated to the message content.
        this.messageId = RandomStringUtils.randomAlphabetic(10);
        // Time the envelope was built, which for the in-memory provider is the moment of delivery.
        this.sent = Instant.now();
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public CompletableFuture<? extends MessageEnvelope> acknowledge() {
        // Acknowledge and reject change nothing here; a provider that redelivers overrides reject.
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public CompletableFuture<? extends MessageEnvelope> reject() {
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public Message getContent() {
        return content;
    }
    
    @Override
    public Instant getSentAt() {
        return sent;
    }
}
