package com.dalnero.fusion.utils;

/**
 * Runnable holding a service and six strings, passed in the same order to the service's
 * registerGlobalCatalogRateLimit lambda method.
 */
public final class XtreamCodesService$$ExternalSyntheticLambda5 implements Runnable {
    public final XtreamCodesService service;
    public final String value1;
    public final String value2;
    public final String value3;
    public final String value4;
    public final String value5;
    public final String value6;

    public XtreamCodesService$$ExternalSyntheticLambda5(XtreamCodesService service, String value1, String value2,
            String value3, String value4, String value5, String value6) {
        this.service = service;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
    }

    @Override
    public final void run() {
        service._lambda$registerGlobalCatalogRateLimit$3$com_dalnero_fusion_utils_XtreamCodesService(value1, value2,
                value3, value4, value5, value6);
    }
}
