package com.zoho.mickey.ds;

import java.sql.Types;

/**
 * An object of this class should be used to describe a Value/Field present in a
 * Record. This is used oddly often when storing records that can either be all
 * strings or most shouldn't be but are likely generated from a table on a SQL
 * Database or a .csv file. Having a well defined datatype followed by the
 * records makes it easier to do computations on such Records and to convert
 * between different formats. So use this rather than storing just the record
 * values.
 */
public interface Meta {

	public static final Meta UNKNOWN = new RecordMeta("", Types.OTHER, null);

	/**
	 * @return the data type as mentioned in TypeChecker.java
	 */
	public String dataType();

	/**
	 * @return the type as mentioned in java.sql.Types.java
	 */
	public int type();

	/**
	 * @return the format of the underlying data
	 */
	public String format();

	public default Builder toBuilder() {
		return new Builder(this.dataType(), this.type(), this.format());
	}

	@lombok.Generated
	public static Builder builder() {
		return new Builder();
	}

	public static Meta of(String dataType, int type) {
		return new RecordMeta(dataType, type, null);
	}

	@lombok.Generated
	public static class Builder {

		private String dataType;
		private int type;
		private String format;

		/**
		 * @return the data type as mentioned in TypeChecker.java
		 */
		@lombok.Generated
		public Builder dataType(String dataType) {
			this.dataType = dataType;
			return this;
		}

		/**
		 * @return the type as mentioned in java.sql.Types.java
		 */
		@lombok.Generated
		public Builder type(int type) {
			this.type = type;
			return this;
		}

		/**
		 * @return the format of the underlying data
		 */
		@lombok.Generated
		public Builder format(String format) {
			this.format = format;
			return this;
		}

		@lombok.Generated
		public Meta build() {
			return new RecordMeta(dataType, type, format);
		}

		@lombok.Generated
		private Builder(String dataType, int type, String format) {
			this.dataType = dataType;
			this.type = type;
			this.format = format;
		}

		@lombok.Generated
		private Builder() {
		}
	}
}
