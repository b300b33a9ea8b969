package com.evsalor.pancam.customer.stream;

/** Stand-in for the panorama SDK's stream control (the app only obtains it). */
public interface ICatchIStreamControl {
}
