// Stand-in for the uni-app SDK (a host program that no registry serves): the callback through
// which a module method answers a page's script.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);
}
