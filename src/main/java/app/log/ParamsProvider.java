/*
 * Supplies a string map of parameters; set through AppLog.setParamsProvider.
 */
package app.log;

import java.util.Map;

/**
 * 返回一些自定义的参数
 */
public interface ParamsProvider {

    Map<String, String> getParams();

}
