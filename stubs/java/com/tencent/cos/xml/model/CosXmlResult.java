/*
 * Replacement for the Tencent COS Android SDK, which no registry serves: only the members that
 * OSSModule calls. The result of a request that succeeded.
 */
package com.tencent.cos.xml.model;

public class CosXmlResult {
}
