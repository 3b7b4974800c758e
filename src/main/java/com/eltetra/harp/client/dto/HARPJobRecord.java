package com.eltetra.harp.client.dto;

/**
 * A processing job of an item, as listed in {@link HARPFileProcessingInfo}.
 */
public class HARPJobRecord extends AbstractHarpDTO {
}
