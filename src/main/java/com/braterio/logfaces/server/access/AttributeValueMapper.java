/*
 * Maps an LDAP entry's attributes to the string value of one attribute, "cn" unless another name
 * is given. A missing attribute or any error while reading gives an empty string, so callers
 * always get a non-null String.
 */
package com.braterio.logfaces.server.access;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

class AttributeValueMapper implements AttributesMapper {
    final AccessGroups userDirectory;
    private String attributeName;

    public AttributeValueMapper(AccessGroups userDirectory) {
        this.userDirectory = userDirectory;
        attributeName = "cn";
    }

    public AttributeValueMapper(AccessGroups userDirectory, String attributeName) {
        this.userDirectory = userDirectory;
        this.attributeName = "cn";
        this.attributeName = attributeName;
    }

    public String extractAttribute(Attributes attributes) {
        try {
            Attribute attribute = attributes.get(attributeName);
            // Attribute.get returns only the first value of a multi-valued attribute.
            return attribute != null ? attribute.get().toString() : "";
        }
        catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public Object mapFromAttributes(Attributes attributes) {
        return extractAttribute(attributes);
    }
}
