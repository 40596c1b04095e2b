/*
 * Maps each download priority level to a lowercase text form and back. fromString matches input
 * against those forms and returns null for null or unknown text.
 */
package com.prilano.sport.model.vo;

public enum DownloadPriority {

  LOW("low"),
  MEDIUM("medium"),
  HIGH("high");

  private final String _priority;

  DownloadPriority(String priority) {

    _priority = priority;
  }

  public static DownloadPriority fromString(String priority) {

    if (priority != null) {

      for (DownloadPriority downloadPriority : DownloadPriority.values()) {

        // The comparison ignores case, so "HIGH" and "high" both give HIGH.
        if (priority.equalsIgnoreCase(downloadPriority.toString())) {

          return downloadPriority;
        }
      }
    }

    return null;
  }

  @Override
  public String toString() {

    return _priority;
  }
}
