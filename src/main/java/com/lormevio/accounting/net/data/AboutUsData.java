package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class AboutUsData {
}
