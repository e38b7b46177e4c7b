package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ChatMessage;

/**
 * Pages through the messages of a chat or channel (delta queries keep sDeltaToken); the subclass requests each page.
 */
public abstract class ChatMessageIterator extends ResourceIterator<ChatMessage>
{}
