// Stand-in for the product's attribute-permission mapping service (see README): mappings and
// their values as rows, read and written through the caller's DAO and connection.
package com.ibm.igi.mapping.backend.business.direct;

import com.ibm.igi.mapping.backend.business.interfaces.IAttributePermMappingDirect;
import com.ibm.igi.mapping.common.frontendbean.AttributePermMappingBean;
import com.ibm.igi.mapping.common.frontendbean.AttributePermValueBean;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.common.bean.TargetBean;
import com.jaldefen.toolkit.common.BackendException;

public class AttributePermMappingDirect implements IAttributePermMappingDirect {

	@Override
	public BeanList<AttributePermMappingBean> getAttributeMapping(AttributePermMappingBean probe, Paging paging, DAO dao)
			throws BackendException {
		if (probe.getTarget() != null) {
			// the target is named by a stored target; none (or several) is an error
			TargetBean target = new TargetBean();
			target.setName(probe.getTarget());
			dao.checkAB(target, true);
		}
		return dao.find(probe, paging);
	}

	@Override
	public AttributePermMappingBean addAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException {
		if (bean.getEnabled() == null) {
			bean.setEnabled(0L);
		}
		return dao.insert(bean);
	}

	@Override
	public AttributePermMappingBean modifyAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException {
		AttributePermMappingBean probe = new AttributePermMappingBean();
		probe.setName(bean.getName());
		probe.setTarget(bean.getTarget());
		AttributePermMappingBean stored = (AttributePermMappingBean) dao.checkAB(probe, true);
		bean.setId(stored.getId());
		bean.setEnabled(stored.getEnabled());
		return dao.update(bean);
	}

	@Override
	public AttributePermMappingBean activateAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException {
		bean.setEnabled(1L);
		return dao.update(bean);
	}

	@Override
	public void deleteAttributeMapping(AttributePermMappingBean bean, DAO dao) throws BackendException {
		dao.delete(bean);
	}

	@Override
	public BeanList<AttributePermValueBean> getAttributeMappingValues(AttributePermMappingBean bean,
			AttributePermValueBean probe, Paging paging, DAO dao) throws BackendException {
		probe.setAttributeMapping_id(bean.getId());
		return dao.find(probe, paging);
	}

	@Override
	public BeanList<AttributePermValueBean> addAttributeMappingValues(AttributePermMappingBean bean,
			BeanList<AttributePermValueBean> values, DAO dao) throws BackendException {
		for (AttributePermValueBean value : values) {
			value.setAttributeMapping_id(bean.getId());
			dao.insert(value);
		}
		return values;
	}

	@Override
	public void deleteAttributeMappingValues(BeanList<AttributePermValueBean> values, AttributePermMappingBean bean, DAO dao)
			throws BackendException {
		for (AttributePermValueBean value : values) {
			dao.delete(value);
		}
	}
}
