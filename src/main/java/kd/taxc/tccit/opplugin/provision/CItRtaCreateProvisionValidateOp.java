/*
 * Adds a validator to the operation that raises a fatal error for each organisation lacking a
 * default accounting organisation: first the bill's own org, then each branch org id found in the
 * bill's declaration detail cells. Each failure adds its own message and checking goes on, so one
 * bill can collect several errors.
 */
package kd.taxc.tccit.opplugin.provision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

/**
 * 校验组织及其分支机构的计提核算组织不能为空
 */
public class CItRtaCreateProvisionValidateOp extends AbstractOperationServicePlugIn {

	/**
	 * Fixed row and column member ids that pick out the detail cells parsed as branch organisation
	 * ids.
	 */
	private static final Long ROWMEMBER = 1929212778455774208L;
	private static final Long FZJGMC_COLMEMBER = 1929214111548192768L;

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject org = (DynamicObject) dataEntity.getDataEntity().get("org");
					// 校验当前组织的计提核算组织是否为空
					Long orgId = org.getLong("id");
					Long accountingOrgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId).getData();
					// A null result and 0 both count as having no accounting organisation.
					if (accountingOrgId == null || accountingOrgId == 0L) {
						String orgName = org.getString("name");
						addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”计提核算组织不能为空。", "CItRtaCreateProvisionValidateOp_0", "taxc-tccit", new Object[0]), orgName));
					}
					// 校验分支机构信息中的组织
					Long branchOrgId;
					// Cells are selected by this bill's pk as entryid and limited to the one row
					// and column member.
					QFilter draftFilter = new QFilter("entryid", "=", dataEntity.getBillPkId());
					QFilter rowFilter = new QFilter("row", "=", ROWMEMBER);
					QFilter colFilter = new QFilter("column", "=", FZJGMC_COLMEMBER);
					DynamicObjectCollection branchOrgList = QueryServiceHelper.query("tpo_declare_detail_tsd", "value,entryid,index,row,column",
							new QFilter[]{draftFilter, rowFilter, colFilter});
					if (!CollectionUtils.isEmpty(branchOrgList)) {
						for (DynamicObject cell : branchOrgList) {
							String value= cell.getString("value");
							// 解析分支机构的组织id
							branchOrgId = null;
							try {
								branchOrgId = Long.parseLong(value);
							} catch (NumberFormatException e) {
								// 非数字的值忽略
							}

							// Empty, non-numeric and zero values are skipped, so such cells never
							// raise an error; a value of "0", for example, passes silently.
							if (branchOrgId != null && branchOrgId != 0L) {
								accountingOrgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(branchOrgId).getData();
								if (accountingOrgId != null && accountingOrgId != 0L) {
									continue;
								}
								// 查询分支机构的组织名称
								DynamicObject branchOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org.name", new QFilter[]{new QFilter("id", "=", branchOrgId)});
								// If the branch org is not found, the message is still added, with
								// an empty name.
								String orgName = branchOrg != null ? branchOrg.getString("org.name") : "";
								addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”计提核算组织不能为空。", "CItRtaCreateProvisionValidateOp_0", "taxc-tccit", new Object[0]), orgName));

							}
						}
					}
				}
			}
		});
	}
}
