package com.torvodor.android.reader.model;

import ch.halarious.core.HalResource;

/**
 * The HAL resource type that ChannelSvc gives its REST client. No caller reads a member of it.
 */
public class ChannelsResource implements HalResource<ChannelsResource> {
}
