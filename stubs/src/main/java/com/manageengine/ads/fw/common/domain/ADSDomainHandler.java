// Stand-in for the product framework's common ADSDomainHandler: the same configured domains as
// com.manageengine.ads.fw.domain.ADSDomainHandler.
package com.manageengine.ads.fw.common.domain;

public class ADSDomainHandler extends com.manageengine.ads.fw.domain.ADSDomainHandler
{
}
