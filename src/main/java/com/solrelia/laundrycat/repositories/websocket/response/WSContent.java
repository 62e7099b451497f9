package com.solrelia.laundrycat.repositories.websocket.response;

/**
 * Content received over the portal websocket.
 */
public interface WSContent
{
}
