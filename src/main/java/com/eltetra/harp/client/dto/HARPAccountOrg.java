/*
 * A member association whose identity is a plain string value.
 */
package com.eltetra.harp.client.dto;

public class HARPAccountOrg extends HARPMemberAssociation<String> {

}
