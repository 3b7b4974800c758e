package com.eltetra.harp.client.dto;

/**
 * The manually specified details of a file, as part of {@link HARPFileProperties}.
 */
public class HARPFileManualDetails extends AbstractHarpDTO {
}
