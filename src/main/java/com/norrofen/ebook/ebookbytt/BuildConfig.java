package com.norrofen.ebook.ebookbytt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrofen.ebook.brightphotobook";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brightphotobookFlavour";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.7";
}
