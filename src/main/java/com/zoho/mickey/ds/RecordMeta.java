/*
 * An immutable Meta value holding dataType, type and format, with Lombok generating a protected
 * constructor, fluent getters, equals, hashCode and toString.
 */
package com.zoho.mickey.ds;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@EqualsAndHashCode
@ToString
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
@Accessors(fluent = true)
class RecordMeta implements Meta
{
	@Getter
	private final String dataType;
	@Getter
	private final int type;
	@Getter
	private final String format;
}
