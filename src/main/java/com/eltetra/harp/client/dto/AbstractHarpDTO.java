package com.eltetra.harp.client.dto;

/**
 * Base class of the DTOs exchanged with the server. The JSON parser fills the
 * <code>@Key</code> fields of the subclasses; this class has no properties of its own.
 */
public abstract class AbstractHarpDTO {
}
