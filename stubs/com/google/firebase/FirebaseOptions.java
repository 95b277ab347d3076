/* Stand-in for the Firebase SDK: options of a FirebaseApp (API key and app id are not checked by the stand-ins). */
package com.google.firebase;

public final class FirebaseOptions {
  private final String databaseUrl;

  private FirebaseOptions(String databaseUrl) {
    this.databaseUrl = databaseUrl;
  }

  public String getDatabaseUrl() {
    return databaseUrl;
  }

  public static final class Builder {
    private String databaseUrl;

    public Builder setApiKey(String apiKey) {
      return this;
    }

    public Builder setApplicationId(String applicationId) {
      return this;
    }

    public Builder setDatabaseUrl(String databaseUrl) {
      this.databaseUrl = databaseUrl;
      return this;
    }

    /**
     * No check here; real build() rejects an empty application id.
     */
    public FirebaseOptions build() {
      return new FirebaseOptions(databaseUrl);
    }
  }
}
