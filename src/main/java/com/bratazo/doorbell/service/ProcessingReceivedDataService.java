/*
 * Declares an empty public class with no fields or methods.
 */
package com.bratazo.doorbell.service;

public class ProcessingReceivedDataService {
}
