package la.droid.qr.zapper.remote.protocol;

import java.net.URL;

import la.droid.qr.zapper.remote.objects.BaseResponse;

/**
 * Interfaz que define los algoritmos para ejecutar un request.
 * 
 * 
 */
public interface IHttpConnection {
	
	/**
	 * M&eacute;todo que ejecuta el request.
	 *
	 * @param url url
	 * @param model objeto a serilizar como json
	 * @param httpVerb verbo HTTP:GET, POST, PUT
	 * @return BaseResponse
	 */
	public BaseResponse executeRequest(URL url, Object model, String httpVerb);
	
	
}
