/*
 * A member association whose identity is a principal with a key and a type.
 */
package com.eltetra.harp.client.dto;

public class HARPProjectMember extends HARPMemberAssociation<HARPPrincipalInfo> {

}
