package com.dorroto.sdk.amberadsdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrafen.lib.statistical.StatisticalManager;
import com.renrafen.lib.ticker.TimeTickerManager;
import com.dorroto.sdk.amberadsdk.analytics.AdAnalyticsUtils;
import com.dorroto.sdk.amberadsdk.cache.NativeCachePoolManager;
import com.dorroto.sdk.amberadsdk.config.AdConfigManager;
import com.dorroto.sdk.amberadsdk.data.AdData;
import com.dorroto.sdk.amberadsdk.data.ControllerData;
import com.dorroto.sdk.amberadsdk.natived.base.AmberController;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.dorroto.sdk.amberadsdk.utils.AmberAdBlocker;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gets one native ad for unitId. It uses a cached ad when allowed, and otherwise loads the server
 * or default config and runs a chain of controllers, either serially or in parallel.
 */
public class AmberNativeManager {

	private Context context;
	private final String unitId;
	private final String appId;

	private AdConfigManager configManager;

	private AmberNativeEventListener listener;
	private AmberController amberController;
	private List<AdData> adChain;
	private int[] disablePlatform;
	private boolean useCache;
	private AmberViewBinder viewBinder;

	public AmberNativeManager(Context context, String appId, String unitId,
	                          AmberViewBinder viewBinder,
	                          AmberNativeEventListener listener) {
		// Starts from the cache pool's global flag; setUseCache can override it for this instance.
		this.useCache = NativeCachePoolManager.getInstance().isAllUseCache();
		this.context = context;
		this.viewBinder = viewBinder;
		this.listener = listener;
		configManager = AdConfigManager.getInstance(context);
		this.appId = appId;
		this.unitId = unitId;
	}

	/**
	 * Links controllers in adChain order. The first non-null one becomes the head, and null
	 * entries and null controllers are skipped. The step passed is the index in the filtered list,
	 * so skipped entries leave gaps in the step numbers.
	 */
	private void createRequestAdChain(int loadMethod) {
		// Filtering comes first, so a disabled platform never gets a controller.
		removeDisablePlatform();
		amberController = null;
		AmberAdLog.i("原生广告请求链的最终配置：" + (adChain == null ? "NULL" : adChain.toString()));

		if (adChain != null && adChain.size() > 0) {
			AmberController controller = null;
			for (int i = 0; i < adChain.size(); i++) {
				AdData adData = adChain.get(i);
				if (adData != null) {
					AmberController ac = AdFactory.createNativeAd(
							i, adData, context, appId, viewBinder, listener, loadMethod);
					if (ac != null) {
						if (amberController == null) {
							amberController = ac;
							controller = amberController;
						} else if (controller != null) {
							// nextAdController returns the node to append after, so controller
							// always points at the tail.
							controller = controller.nextAdController(ac);
						}
					}
				}
			}
		}
	}

	/**
	 * 根据广告控制列表加载广告
	 */
	private void load(ControllerData data) {
		if (data != null) {
			List<AdData> adChain = data.getAdList();
			//获取「请求方式」参数
			if (data.getLoadMethod() == 2) {
				//并行
				AmberAdLog.i("原生广告默认配置信息:" + "并行-" + (adChain == null ? "NULL" : adChain.toString()));
				AmberAdLog.i("===========================");
				// maxTime is in milliseconds, because it is passed to Handler.postDelayed.
				loadParallel(adChain, data.getLoadMaxTime());
			} else {
				//串行
				AmberAdLog.i("原生广告默认配置信息:" + "串行-" + (adChain == null ? "NULL" : adChain.toString()));
				AmberAdLog.i("===========================");
				loadSerial(adChain);
			}
		} else {
			// A null config from either the server or the default path ends here with a fixed
			// reason.
			listener.onNativeAdFailed("controller_data_is_null");
		}
	}

	/**
	 * 串行加载
	 */
	private void loadSerial(List<AdData> adChain) {
		this.adChain = adChain;
		createRequestAdChain(1);
		if (amberController != null) {
			// Only the head is started; moving along the chain is left to the controllers.
			amberController.loadNativeAd();
		} else {
			listener.onNativeAdFailed("广告请求链为空");
			AmberAdLog.w("广告请求链为空");
		}
	}

	/**
	 * 并行加载
	 */
	private void loadParallel(List<AdData> adChain, long maxTime) {
		this.adChain = adChain;
		createRequestAdChain(2);
		if (amberController != null) {
			//遍历请求链,回调判断是否出结果逻辑
			ParallelLoadListener resultListener = new ParallelLoadListener() {
				@Override
				public void onResulted() {
					//控制链头
					amberController.setResulted();
					//遍历下面所有链结点
					AmberController controller = amberController;
					while (controller.isNextAdController()) {
						controller = controller.getNextAdController();
						controller.setResulted();
					}
				}
			};
			//控制链头
			amberController.setParallelLoadListener(resultListener);
			// Each node gets the shared listener before its own load starts.
			amberController.loadNativeAd();
			//遍历下面所有链结点
			AmberController controller = amberController;
			while (controller.isNextAdController()) {
				controller = controller.getNextAdController();
				controller.setParallelLoadListener(resultListener);
				controller.loadNativeAd();
			}
			//定时容错机制
			Handler handler = new Handler(Looper.getMainLooper());
			// Fires after maxTime on the main thread for every node, even if a result already
			// arrived. Until then the runnable keeps this manager reachable.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					//控制链头
					amberController.setTimeOut();
					//遍历下面所有链结点
					AmberController controller = amberController;
					while (controller.isNextAdController()) {
						controller = controller.getNextAdController();
						controller.setTimeOut();
					}
				}
			}, maxTime);
		} else {
			listener.onNativeAdFailed("广告请求链为空");
		}
	}

	/**
	 * 排除不可用的平台
	 */
	private void removeDisablePlatform() {
		if (disablePlatform != null && adChain != null) {
			// Works on a copy, so removing items doesn't disturb the loop over adChain and the
			// caller's list stays unchanged.
			List<AdData> nnAdChain = new ArrayList<>(adChain);
			for (AdData adData : adChain) {
				int platform = adData.getPlatform();
				for (int disPlatform : disablePlatform) {
					if (platform == disPlatform) {
						nnAdChain.remove(adData);
						AmberAdLog.w("原生广告移除" + disPlatform + "平台");
					}
				}
			}
			adChain = nnAdChain;
		}
	}

	/**
	 * 请求广告
	 */
	public void requestAd() {
		// Checked first, so a paid ad-free user never triggers a config load or uses the cache.
		if (AmberAdBlocker.hasPayForBlockerAd(context)) {
			listener.onNativeAdFailed("blocker ad");
		} else if (!useCache || !NativeCachePoolManager.getInstance().hasCache(context)) {
			//请求广告
			configManager.loadAdConfig(appId, unitId, new AdConfigManager.AdConfigLoadListener() {
				//广告配置获取完成回调
				@Override
				public void onSuccess(ControllerData data) {
					AmberAdLog.v("原生广告获取配置成功");
					AmberAdLog.i("===========================");
					load(data);
				}

				@Override
				public void onFailed(String errorMessage) {
					AmberAdLog.w("原生广告获取配置失败，使用默认配置");
					AmberAdLog.i("===========================");
					// If the default chain for unitId is also null, load reports
					// controller_data_is_null.
					ControllerData data = configManager.getDefaultAdChain(unitId);
					load(data);
				}
			});
		} else {
			//使用缓存
			final AmberNativeAd amberNativeAd = NativeCachePoolManager.getInstance().getCacheAd(context, listener);
			amberNativeAd.getAnalyticsAdapter().setUsingCacheUnitId(unitId);
			// Posting makes onNativeAdLoaded arrive after requestAd returns, never inside it.
			TimeTickerManager.AbsTimeTickerRunnable.mHandler.post(new Runnable() {
				@Override
				public void run() {
					AmberAdLog.v("使用原生缓存广告 placementID：" + unitId);
					amberNativeAd.setViewBinder(viewBinder);
					listener.onNativeAdLoaded(amberNativeAd);

					HashMap<String, String> params = AdAnalyticsUtils.getDefaultHashMap(context);
					// The default params may be null; a fresh map still lets the event carry the
					// unit and app IDs.
					if (params == null) {
						params = new HashMap<>();
					}
					params.put("ad_unit_id", unitId);
					params.put("ad_amber_app_id", appId);
					StatisticalManager.a().a(context, "n_using_cache", params);
				}
			});
		}
	}

	/**
	 * Values are compared with AdData.getPlatform (for example 50009 for baidu). They take effect
	 * on the next request.
	 */
	public void setDisablePlatform(int[] disablePlatform) {
		this.disablePlatform = disablePlatform;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public interface ParallelLoadListener {
		/**
		 * 出结果（选广告回调）
		 * */
		void onResulted();
	}

}
