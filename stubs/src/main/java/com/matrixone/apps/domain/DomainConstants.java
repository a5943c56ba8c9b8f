// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain;

public interface DomainConstants {
	String SELECT_ID = "id";
	String SELECT_NAME = "name";
	String SELECT_TYPE = "type";
	String SELECT_REVISION = "revision";
	String SELECT_OWNER = "owner";
	String SELECT_DESCRIPTION = "description";
	String SELECT_CURRENT = "current";
	String SELECT_MODIFIED = "modified";
	String SELECT_POLICY = "policy";
	String SELECT_RELATIONSHIP_ID = "id[connection]";
	String ATTRIBUTE_TITLE = "Title";
	String SELECT_ATTRIBUTE_TITLE = "attribute[" + ATTRIBUTE_TITLE + "]";
	String ATTRIBUTE_SEQUENCE_ORDER = "Sequence Order";
	String SELECT_ATTRIBUTE_SEQUENCE_ORDER = "attribute[" + ATTRIBUTE_SEQUENCE_ORDER + "]";
	String ATTRIBUTE_CHECKIN_REASON = "Checkin Reason";
	String TYPE_DOCUMENT = "Document";
	String FORMAT_GENERIC = "generic";
	String RELATIONSHIP_COMPANY_PROJECT = "Company Project";
	String RELATIONSHIP_MEMBER = "Member";
	String QUERY_WILDCARD = "*";
	String EMPTY_STRING = "";
}
