package com.ixnoria.context.api.model;

import com.ixnoria.context.internal.Preconditions;

import java.util.HashMap;

/**
 * Immutable error value. The type is never null because Builder rejects null, so getType and
 * getCode cannot fail.
 */
public final class AcxError {
	/* ****************************************************************************
	 * Enums
	 ******************************************************************************/
	
	/**
	 * Error type indicating error.
	 * 
	 */
	public enum AcxErrorType
	{
		HTTP_EXCEPTION("http_exception"),
		JSON_EXCEPTION("http_json"),
		ENCRYPTION_EXCEPTION("encryption_exception"),
		INVALID_ACCOUNT("invalid_account"),
		UNKNOWN("unknown");
		
		/**
		 * Filled by the static block below, which runs after all constants exist. If two constants
		 * shared a code, the later one would win in lookups.
		 */
		private static final HashMap<String, AcxErrorType> byCode = new HashMap<String, AcxError.AcxErrorType>();
		private String code;
	
		static
		{
			for(AcxErrorType type : values())
			{
				byCode.put(type.getCode(), type);
			}
		}
		
		/**
		 * Unknown codes and null both map to UNKNOWN, so this never returns null.
		 */
		public static AcxErrorType fromCode(String code) {
			AcxErrorType type = byCode.get(code);
			if(type == null)
			{
				return UNKNOWN;
			}
			else
			{
				return type;
			}
		}
		
		private AcxErrorType(String code)
		{
			this.code = code;
		}

		public String getCode()
		{
			return code;
		}
	}
	
	/**
	 * Builder class for {@link AcxError}, which contains an error type and a message
	 * describing the details of the error. 
	 * 
	 */
	public static class Builder
	{
		private AcxErrorType type;
		/**
		 * Stays empty unless message is called.
		 */
		private String message = "";
		
		/**
		 * Constructor
		 * 
		 * @param type type of the error, must not be null
		 */
		public Builder(AcxErrorType type)
		{
			Preconditions.requireNonNull(type, "type");
			this.type = type;
		}
		
		/**
		 * Set message. If not set, it will be empty by default.
		 * 
		 * @param message error message
		 * @return this builder object
		 */
		public Builder message(String message)
		{
			// There is no null check, so message(null) makes getMessage return null and toString
			// print "null".
			this.message = message;
			return this;
		}
		
		/**
		 * Construct the {@link AcxError} object.
		 * 
		 * @return the built {@link AcxError} object
		 */
		public AcxError build()
		{
			return new AcxError(this);
		}

	}
	
	/* ****************************************************************************
	 * Fields
	 ******************************************************************************/
	private final AcxErrorType type;
	private final String message;
	
	/* ****************************************************************************
	 * Constructors
	 ******************************************************************************/
	/**
	 * Constructor
	 * 
	 * @param builder the containing necessary information to construct {@link AcxError}
	 */
	private AcxError(Builder builder)
	{
		this.type = builder.type;
		this.message = builder.message;
	}
	
	/* ****************************************************************************
	 * Public APIs
	 ******************************************************************************/
	/**
	 * Get error type.
	 * 
	 * @return error type, it should never be null.
	 */
	public AcxErrorType getType()
	{
		return type;
	}
	
	/**
	 * Get error code.
	 * 
	 * @return error code, it should never be null.
	 */
	public String getCode()
	{
		return type.code;
	}
	
	/**
	 * Get error message.
	 * 
	 * @return error message
	 */
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(AcxError.class.getSimpleName());
		sb.append("[");
		sb.append("type=");
		sb.append(type);
		sb.append(",message=");
		sb.append(message);
		sb.append("]");
		
		return sb.toString();
	}
}
