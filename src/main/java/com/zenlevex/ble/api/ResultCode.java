/*
 * Result codes for the BLE layer, each constant pairing a numeric code with the Chinese text
 * returned by its own toString. Codes 0 to 21 run in step with declaration order, and
 * ERR_OTHER_EXP (100) is declared last. fromCode relies on this layout because it finds a constant
 * by position, not by comparing getCode.
 */
package com.zenlevex.ble.api;

public enum ResultCode {

	/**
	 * 操作成功
	 */
	OPERATION_SUCCESS(0) {
		public String toString() {
			return "操作成功";
		}
	},

	/**
	 * 蓝牙正常
	 */
	BLE_OK(1) {
		public String toString() {
			return "蓝牙正常";
		}
	},

	/**
	 * 蓝牙权限正常
	 */
	BLE_PERMISSION_OK(2) {
		public String toString() {
			return "蓝牙权限正常";
		}
	},

	/**
	 * 该设备没有蓝牙
	 */
	ERR_NO_BLE(3) {
		public String toString() {
			return "该设备没有蓝牙";
		}
	},

	/**
	 * 该设备蓝牙不可用
	 */
	ERR_BLE_UNABLE(4) {
		public String toString() {
			return "该设备蓝牙不可用";
		}
	},

	/**
	 * 未开启位置权限
	 */
	ERR_NO_LOC_PERMISSION(5) {
		public String toString() {
			return "未开启位置权限";
		}
	},

	/**
	 * 未开启蓝牙权限
	 */
	ERR_NO_BLE_PERMISSION(6) {
		public String toString() {
			return "未开启蓝牙权限";
		}
	},

	/**
	 * 未开启蓝牙Admin权限
	 */
	ERR_NO_ADMIN_PERMISSION(7) {
		public String toString() {
			return "未开启蓝牙Admin权限";
		}
	},

	/**
	 * 初始化失败
	 */
	ERR_INIT_FAILED(8) {
		public String toString() {
			return "初始化失败";
		}
	},

	/**
	 * 初始化成功
	 */
	ERR_INIT_OK(9) {
		public String toString() {
			return "初始化成功";
		}
	},

	/**
	 * 传入参数无效
	 */
	ERR_INVALID_ARGUMENTS(10) {
		public String toString() {
			return "传入参数无效";
		}
	},

	/**
	 * 未初始化
	 */
	ERR_UNINIT(11) {
		public String toString() {
			return "未初始化";
		}
	},

	/**
	 * 获取蓝牙设备失败
	 */
	ERR_GET_DEVICE_FAILED(12) {
		public String toString() {
			return "获取蓝牙设备失败";
		}
	},

	/**
	 * 蓝牙绑定失败
	 */
	ERR_CREATE_BOND_FAILED(13) {
		public String toString() {
			return "蓝牙绑定失败";
		}
	},

	/**
	 * 读取失败
	 */
	ERR_READ_FAILED(14) {
		public String toString() {
			return "读取失败";
		}
	},

	/**
	 * 写入失败
	 */
	ERR_WRITE_FAILED(15) {
		public String toString() {
			return "写入失败";
		}
	},

	/**
	 * 已断开连接
	 */
	ERR_BLE_DISCONNECTED(16) {
		public String toString() {
			return "已断开连接";
		}
	},

	/**
	 * 设备忙
	 */
	ERR_DEVICE_BUSY(17) {
		public String toString() {
			return "设备忙";
		}
	},

	/**
	 * 操作超时
	 */
	ERR_OPERATION_TIMEOUT(18) {
		public String toString() {
			return "操作超时";
		}
	},

	/**
	 * 分包长度异常
	 */
	ERR_CTRL_POINT_LEN_EXP(19) {
		public String toString() {
			return "分包长度异常";
		}
	},

	/**
	 * 注册失败
	 */
	ERR_REGISTER_FAILED(20) {
		public String toString() {
			return "注册失败";
		}
	},

	/**
	 * 认证失败
	 */
	ERR_SIGN_FAILED(21) {
		public String toString() {
			return "认证失败";
		}
	},

	/**
	 * 其他错误
	 */
	ERR_OTHER_EXP(100) {
		public String toString() {
			return "其他错误";
		}
	},
	;

	/**
	 * Set by the constructor from each constant's argument, so the 0 initializer never survives.
	 */
	private int code = 0;

	ResultCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Declared abstract so every constant must supply its own text; a new constant without a
	 * toString body will not compile.
	 */
	public abstract String toString();

	/**
	 * The caller chooses T, but the array always holds ResultCode values, so assigning the result
	 * to any other type fails with a ClassCastException at the call site. Inserting a constant
	 * before ERR_OTHER_EXP shifts both the positions and the cut-off, so each code must stay equal
	 * to its declaration index.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromCode(int code) {
		final T[] enumConstants = (T[]) ResultCode.class.getEnumConstants();
		// A negative code, 100 itself or any code past 21 maps to the last constant,
		// ERR_OTHER_EXP; codes 0 to 21 index by declaration order.
		return code < 0 || code >= enumConstants.length - 1 ? enumConstants[enumConstants.length - 1] : enumConstants[code];
	}
}
