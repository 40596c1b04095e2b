package com.prilano.sport.foliomodel.parser;

import com.prilano.sport.utils.Version;

final class FolioXmlParserConstants {
    /**
     * The default target viewer version of a folio.
     */
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
