// Stand-in for the uni-app SDK (a host program that no registry serves): the base class of a
// native plug-in module. The module calls nothing of it.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {}
