package com.ixnoria.context.internal;

import org.json.JSONObject;

/**
 * Metric named upload_rawdata. It has the same six keys as UploadAnalyticsEvent plus initiator and
 * backend, and all eight are checked in create().
 */
public class UploadRawDataEvent extends BaseMetric
{
  public static UploadRawDataEvent create(final JSONObject content)
  {
    Preconditions.requireNonNull(content, "content");
    UploadRawDataEvent.checkRequiredFields(content);

    return new UploadRawDataEvent(content);
  }

  private UploadRawDataEvent(final JSONObject content)
  {
    super(System.currentTimeMillis(), "upload_rawdata", content);
  }

  private static void checkRequiredFields(final JSONObject content)
  {
    BaseMetric.requireStringKey(content, NETWORK);
    BaseMetric.requireStringKey(content, RESULT);
    BaseMetric.requireStringKey(content, COUNT);
    BaseMetric.requireStringKey(content, CONTENT_BYTES);
    BaseMetric.requireStringKey(content, SENT_BYTES);
    BaseMetric.requireStringKey(content, DURATION_MILLISECONDS);
    BaseMetric.requireStringKey(content, INITIATOR);
    // The POLICY constant is stored under the key "backend"; readers match the string, not the
    // constant name.
    BaseMetric.requireStringKey(content, POLICY);
  }


  /**
   * network type.
   */
  public static final String NETWORK = "network";

  /**
   * result of the upload.
   */
  public static final String RESULT = "result";

  /**
   * number of events included in the upload request.
   */
  public static final String COUNT = "count";

  /**
   * content size in bytes.
   */
  public static final String CONTENT_BYTES = "content_bytes";

  /**
   * sent size in bytes.
   */
  public static final String SENT_BYTES = "sent_bytes";

  /**
   * time spent in sending request and getting response, in milliseconds.
   */
  public static final String DURATION_MILLISECONDS = "duration_in_ms";
  /**
   * what caused this upload request.
   */
  public static final String INITIATOR = "initiator";
  /**
   * backend
   */
  public static final String POLICY = "backend";
}
