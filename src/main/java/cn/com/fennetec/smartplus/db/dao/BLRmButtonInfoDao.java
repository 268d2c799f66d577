/*
 * Manages remote-control buttons grouped by moduleId, together with their code rows, which it
 * reaches through BLRmButtonCodeInfoDao on the same connection source. Reads select a module's
 * buttons by type or function and order them by orderIndex; the WithCode variants then fill each
 * button's code list with one extra query per button. Writes keep the two tables in step: module
 * replacement deletes the module's buttons and their codes before inserting, and per-button saves
 * delete a button's codes and reinsert them numbered by list position. Every write goes through
 * TransactionManager.callInTransaction, and several change the passed objects (moduleId,
 * orderIndex, buttonId) in place.
 */
package cn.com.fennetec.smartplus.db.dao;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BLRmButtonInfoDao extends BaseDaoImpl<BLRmButtonInfo, Long> {

	public BLRmButtonInfoDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), BLRmButtonInfo.class);
	}

	public BLRmButtonInfoDao(ConnectionSource connectionSource, Class<BLRmButtonInfo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * 按功能查询按键的码库列表，无匹配按键时返回null
	 */
	public List<BLRmButtonCodeInfo> queryBtnIrCodeListByFuncation(String moduldId, String funcation) throws SQLException {
		// No orderBy is set, so when several buttons of the module share a function, only the
		// first row the database returns is used to load codes.
		QueryBuilder<BLRmButtonInfo, Long> buttonBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> btnWhere = buttonBuilder.where();
		btnWhere.eq("moduleId", moduldId);
		btnWhere.and();
		btnWhere.eq("function", funcation);
		List<BLRmButtonInfo> buttonList = buttonBuilder.query();
		
		List<BLRmButtonCodeInfo> list = null;
		if(!buttonList.isEmpty()){
			BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
			list = codeInfoDao.queryCodeListbyBtnId(buttonList.get(0).getButtonId());
		}
		return list;
	}
	
	
	/**
	 * Same filter as queryBtnIrCodeListByFuncation, but it returns the matching button itself,
	 * without its codes.
	 */
	public BLRmButtonInfo queryBtnInfoByFuncation(String moduldId, String funcation) throws SQLException {
		QueryBuilder<BLRmButtonInfo, Long> buttonBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> btnWhere = buttonBuilder.where();
		btnWhere.eq("moduleId", moduldId);
		btnWhere.and();
		btnWhere.eq("function", funcation);
		List<BLRmButtonInfo> buttonList = buttonBuilder.query();
		return !buttonList.isEmpty() ? buttonList.get(0) : null;
	}

	/**
	 * 查询模块下除指定按键外的按键列表（包含码库）
	 * @param moduldId
	 * @param btnId
	 * @return
	 * @throws SQLException
	 */
	public List<BLRmButtonInfo> queryBtnlistExBtn(String moduldId, long btnId) throws SQLException{
		QueryBuilder<BLRmButtonInfo, Long> queryBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> where = queryBuilder.where();
		where.eq("moduleId", moduldId);
		where.and();
		where.ne("buttonId", btnId);
		queryBuilder.orderBy("orderIndex", true);
		List<BLRmButtonInfo> buttonList = queryBuilder.query();
		
		BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
		for(BLRmButtonInfo btnButtonInfo : buttonList){
			// Codes are appended with addAll, so this relies on getCodeList() returning a mutable
			// list. One code query runs per button, so N buttons cost N+1 queries.
			btnButtonInfo.getCodeList().addAll(codeInfoDao.queryCodeListbyBtnId(btnButtonInfo.getButtonId()));
		}
		
		return buttonList;
	}
	/**
	 * 查询模块下类型不为2的按键列表
	 * @param moduldId
	 * @return
	 */
	public List<BLRmButtonInfo> queryChannelBtnlist(String moduldId) throws SQLException {
		// SQL's <> never matches NULL, so buttons whose type is NULL are left out as well as those
		// of type 2.
		QueryBuilder<BLRmButtonInfo, Long> queryBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> where = queryBuilder.where();

		where.eq("moduleId", moduldId);
		where.and();
		where.ne("type", 2);
		queryBuilder.orderBy("orderIndex", true);
		List<BLRmButtonInfo> buttonList = queryBuilder.query();
		return buttonList;
	}
	/**
	 * 查询模块下的全部按键列表
	 * @param moduldId
	 * @return
	 */
	public List<BLRmButtonInfo> queryBtnlist(String moduldId) throws SQLException {
		// Returns an empty list rather than null for a module with no buttons. deleteBtnMyModuleId
		// uses this list to decide what to remove.
		QueryBuilder<BLRmButtonInfo, Long> queryBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> where = queryBuilder.where();

		where.eq("moduleId", moduldId);

		queryBuilder.orderBy("orderIndex", true);
		
		List<BLRmButtonInfo> buttonList = queryBuilder.query();
		return buttonList;
	}
	/**
	 * 返回未定制后的按键列表（包涵码库）
	 * @param moduldId
	 * @return
	 * @throws SQLException
	 */
	public List<BLRmButtonInfo> queryUnCustomBtnlistWithCode(String moduldId) throws SQLException{
		// ne("type", 1) leaves out type 1 and also any NULL type. Codes are then loaded per button
		// as in queryBtnlistExBtn.
		QueryBuilder<BLRmButtonInfo, Long> queryBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> where = queryBuilder.where();

		where.eq("moduleId", moduldId);
		where.and();
		where.ne("type", 1);
		queryBuilder.orderBy("orderIndex", true);
		List<BLRmButtonInfo> buttonList = queryBuilder.query();
		
		BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
		for(BLRmButtonInfo btnButtonInfo : buttonList){
			btnButtonInfo.getCodeList().addAll(codeInfoDao.queryCodeListbyBtnId(btnButtonInfo.getButtonId()));
		}
		
		return buttonList;
	
	}

	/**
	 * 获取模块下的按键信息（包含码库）
	 * @param moduldId
	 * @return
	 */
	public List<BLRmButtonInfo> queryBtnlistWithCode(String moduldId) throws SQLException {
		// All buttons of the module, whatever their type, each filled with its codes in orderIndex
		// order.
		QueryBuilder<BLRmButtonInfo, Long> queryBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> where = queryBuilder.where();

		where.eq("moduleId", moduldId);
		queryBuilder.orderBy("orderIndex", true);
		List<BLRmButtonInfo> buttonList = queryBuilder.query();
		
		BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
		for(BLRmButtonInfo btnButtonInfo : buttonList){
			btnButtonInfo.getCodeList().addAll(codeInfoDao.queryCodeListbyBtnId(btnButtonInfo.getButtonId()));
		}
		
		return buttonList;
	}

	/**
	 * Only type 1 buttons of the module, without codes; queryCustomBtnlistWithCode adds the codes.
	 */
	public List<BLRmButtonInfo> queryCustomBtnlist(String moduldId) throws SQLException {
		QueryBuilder<BLRmButtonInfo, Long> queryBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> where = queryBuilder.where();

		where.eq("moduleId", moduldId);
		where.and();
		where.eq("type", 1);
		queryBuilder.orderBy("orderIndex", true);
		List<BLRmButtonInfo> buttonList = queryBuilder.query();
		return buttonList;
	}

	public List<BLRmButtonInfo> queryCustomBtnlistWithCode(String moduldId) throws SQLException {
		QueryBuilder<BLRmButtonInfo, Long> queryBuilder = this.queryBuilder();
		Where<BLRmButtonInfo, Long> where = queryBuilder.where();

		where.eq("moduleId", moduldId);
		where.and();
		where.eq("type", 1);
		queryBuilder.orderBy("orderIndex", true);
		List<BLRmButtonInfo> buttonList = queryBuilder.query();
		
		BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
		for(BLRmButtonInfo btnButtonInfo : buttonList){
			btnButtonInfo.getCodeList().addAll(codeInfoDao.queryCodeListbyBtnId(btnButtonInfo.getButtonId()));
		}
		
		return buttonList;
	}

	/**
	 * The button list is read before the transaction opens. Each button is then deleted with the
	 * code rows that carry its getButtonId(), and a failure rolls back every delete of this call.
	 * A module with no buttons deletes nothing.
	 */
	public void deleteBtnMyModuleId(String moduleId) throws SQLException {
		// 查询模块下的按键列表
		final List<BLRmButtonInfo> btnList = queryBtnlist(moduleId);
		TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				BLRmButtonCodeInfoDao codeDao = new BLRmButtonCodeInfoDao(
						BLRmButtonInfoDao.this.connectionSource,
						BLRmButtonCodeInfo.class);
				// 删除按键及其码库
				for (BLRmButtonInfo btnInfo : btnList) {
					delete(btnInfo);
					codeDao.deleteByBtnId(btnInfo.getButtonId());
				}
				return null;
			}

		});
	}

	/**
	 * Same per-button delete as deleteBtnMyModuleId, but applied to the caller's list: the button
	 * row is removed by its id, and its codes by getButtonId().
	 */
	public void deleteBtnList(final List<BLRmButtonInfo> btnList) throws SQLException {
		
		TransactionManager.callInTransaction(this.connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				BLRmButtonCodeInfoDao codeDao = new BLRmButtonCodeInfoDao(
						BLRmButtonInfoDao.this.connectionSource,
						BLRmButtonCodeInfo.class);
				// 删除按键及其码库
				for (BLRmButtonInfo btnInfo : btnList) {
					delete(btnInfo);
					codeDao.deleteByBtnId(btnInfo.getButtonId());
				}
				return null;
			}

		});
	}

	/**
	 * Replaces several modules in one transaction. For each map key, the module's existing buttons
	 * and codes are removed, then that key's buttons are inserted with their moduleId set to the
	 * key. deleteBtnMyModuleId opens its own callInTransaction here, inside this one.
	 */
	public void create(final HashMap<String, List<BLRmButtonInfo>> btnMap) throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
				Iterator<Map.Entry<String, List<BLRmButtonInfo>>> iter = btnMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, List<BLRmButtonInfo>> item = iter.next();
					String moduleId = item.getKey();
					List<BLRmButtonInfo> btnList = item.getValue();
					// 删除模块下已有的按键及码库
					BLRmButtonInfoDao.this.deleteBtnMyModuleId(moduleId);
					for (BLRmButtonInfo btnInfo : btnList) {
						btnInfo.setModuleId(moduleId);
						BLRmButtonInfoDao.this.create(btnInfo);
						// extractId returns the id field of the row that create just wrote, and
						// each code row is linked to that value.
						long id = extractId(btnInfo);
						int index = 0;
						for (BLRmButtonCodeInfo codeInfo : btnInfo.getCodeList()) {
							codeInfo.setButtonId(id);
							// orderIndex follows the code's position in getCodeList(), so the
							// first code gets 0 and queryCodeListbyBtnId later returns the codes
							// in this order.
							codeInfo.setOrderIndex(index++);
							codeInfo.setCode(codeInfo.getCode());
							codeInfoDao.create(codeInfo);
						}
					}
				}
				return null;
			}
		});
	}


	
	public void create(final List<BLRmButtonInfo> btnList, final String moduleId) throws SQLException {
		
		// The delete runs as its own transaction and commits before the insert transaction opens,
		// so the two are not rolled back together. In create(HashMap), by contrast, the delete
		// runs inside the insert transaction.
		deleteBtnMyModuleId(moduleId);
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
				for (BLRmButtonInfo btnInfo : btnList) {
					btnInfo.setModuleId(moduleId);
					BLRmButtonInfoDao.this.create(btnInfo);
					long id = extractId(btnInfo);
					int index = 0;
					for (BLRmButtonCodeInfo codeInfo : btnInfo.getCodeList()) {
						codeInfo.setButtonId(id);
						codeInfo.setOrderIndex(index++);
						codeInfo.setCode(codeInfo.getCode());
						codeInfoDao.create(codeInfo);
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Saves the list order as orderIndex (the first button gets 0) and inserts or updates each
	 * button by id. Code rows are left untouched.
	 */
	public void createOrUpdate(final List<BLRmButtonInfo> btnList) throws SQLException {
		
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (int i = 0; i < btnList.size(); i++) {
					btnList.get(i).setOrderIndex(i);
					BLRmButtonInfoDao.this.createOrUpdate(btnList.get(i));
				}
				return null;
			}
		});
	}

	public void createOrUpdateBtnListWithCode(final List<BLRmButtonInfo> btnList) throws SQLException {
		
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// For each button: set orderIndex to its position, insert or update it, then
				// replace its code rows under the extracted id. codeInfoDao.create opens its own
				// callInTransaction inside this one.
				BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
				for(int i = 0; i < btnList.size(); i++){
					BLRmButtonInfo btnInfo = btnList.get(i);
					btnInfo.setOrderIndex(i);
					BLRmButtonInfoDao.this.createOrUpdate(btnInfo);
					long id = extractId(btnInfo);
					// Deleting first stops old codes from adding up when a button is saved again;
					// create then renumbers the new codes from 0.
					codeInfoDao.deleteByBtnId(id);
					codeInfoDao.create(btnInfo.getCodeList(), id);
				}
				return null;
			}
		});
	}

	/**
	 * 创建或更新按键，并重建其码库
	 * @param btnInfo
	 * @param moduleId
	 * @throws SQLException
	 */
	public void createOrUpdateBtn(final BLRmButtonInfo btnInfo, final String moduleId) throws SQLException {
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(connectionSource, BLRmButtonCodeInfo.class);
				// Only moduleId is set here; the button keeps whatever orderIndex it already
				// holds.
				btnInfo.setModuleId(moduleId);
				BLRmButtonInfoDao.this.createOrUpdate(btnInfo);
				long id = extractId(btnInfo);
				// Old codes are looked up through getButtonId(), the same key deleteBtnList and
				// the WithCode queries use.
				codeInfoDao.deleteByBtnId(btnInfo.getButtonId());
				int index = 0;
				// New codes take the extracted id and positions 0 to n-1 in getCodeList() order.
				for (BLRmButtonCodeInfo codeInfo : btnInfo.getCodeList()) {
					codeInfo.setButtonId(id);
					codeInfo.setOrderIndex(index++);
					codeInfo.setCode(codeInfo.getCode());
					codeInfoDao.create(codeInfo);
				}
				return null;
			}
		});
	}
}
