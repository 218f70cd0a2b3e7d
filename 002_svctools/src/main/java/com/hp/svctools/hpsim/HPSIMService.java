/*
 * Contract for a service that is initialised with an HPSIMEndpoint through one serviceInit call.
 */
package com.hp.svctools.hpsim;

public abstract interface HPSIMService
{
  public abstract void serviceInit(HPSIMEndpoint hpsimEndpoint);
}
