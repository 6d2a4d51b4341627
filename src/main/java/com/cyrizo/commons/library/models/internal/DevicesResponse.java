/*
 * Device list response that also inherits pagination attributes from Response.
 */
package com.cyrizo.commons.library.models.internal;

import com.cyrizo.commons.library.models.Device;
import com.cyrizo.commons.library.models.Response;

import java.util.ArrayList;

public class DevicesResponse extends Response {
    public ArrayList<Device> devices;
}
