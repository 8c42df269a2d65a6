// Stand-in for the Baidu Navigation SDK's MapController: only named as a field type, never used.
package com.baidu.nplatform.comapi.map;

public class MapController {
}
