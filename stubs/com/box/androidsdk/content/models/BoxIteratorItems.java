package com.box.androidsdk.content.models;

import java.util.ArrayList;

/**
 * STAND-IN for the Box content SDK's page of folder items (the SDK is not served).
 */
public class BoxIteratorItems extends ArrayList<BoxItem> {
}
